/*
 * Fetches details for a hero item from the series or movies endpoint, picked by isSeries, and
 * passes the payload to the page in pageRef.
 */
package com.bridador.tv

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal suspend fun MainActivity.loadHeroDetails(item: JSONObject, pageRef: Ref.ObjectRef<HomePage>) {
    try {
        val type = if (isSeries(item)) "series" else "movies"
        val detailPath = "$type/${item.optString("id")}"
        val payload = api.get(detailPath, contentToken())
        (pageRef.element ?: throw UninitializedPropertyAccessException("page")).heroDetails(item, payload)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops, and only other errors are
        // swallowed.
        throw error
    } catch (error: Exception) {
        // Failing to load hero details is ignored.
    }
}
