/*
 * Sends a GET request to a VAST tracking URL and logs the response code under the event name. Any
 * Exception is caught and logged by its class name, so a failed ping never reaches the caller.
 */
package com.bridador.tv

import java.util.concurrent.CancellationException

import okhttp3.Request

internal suspend fun PlayerActivity.pingTracking(
    url: String,
    event: String
) {
    try {
        HttpRequest(
            NetworkClients.base,
            5_000L
        ).read(
            Request.Builder()
                .url(url)
                .header("Accept", "*/*")
                .build()
        ) { response ->

            AppDiagnostics.debug(
                this,
                "VastTracking",
                "$event response=${response.code}"
            )
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being logged as a failed ping.
        throw error
    } catch (error: Exception) {
        AppDiagnostics.debug(
            this,
            "VastTracking",
            "$event failed=${error.javaClass.simpleName}"
        )
    }
}
