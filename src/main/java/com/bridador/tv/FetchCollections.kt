/*
 * Reads the collections data array as JSON objects and hands them to the home page, or null on
 * failure, with a retry callback that repeats this load.
 */
package com.bridador.tv

import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun MainActivity.fetchCollections(page: Ref.ObjectRef<HomePage>) {
    lifecycleScope.launch {
        val result = runCatching {
            api.get("collections", contentToken()).getJSONArray("data").objects()
        }
        currentCoroutineContext().ensureActive()
        // Identity check: the result is dropped if another home page replaced this one while
        // loading.
        if (currentHome === page.element) {
            result.onSuccess { items: List<JSONObject> ->
                page.element.collections(items) { fetchCollections(page) }
            }.onFailure {
                page.element.collections(null) { fetchCollections(page) }
            }
        }
    }
}
