/*
 * Runs an OkHttp request as a suspending call and hands the response to a caller-supplied parser.
 * once turns the callback-based enqueue into a cancellable coroutine. read wraps it with a single
 * retry and an overall deadline that covers both attempts and the pause between them. When the
 * deadline passes, the pending call is cancelled and NetworkDeadlineException is thrown in place
 * of a null result.
 */
package com.bridador.tv

import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.UnknownHostException
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class HttpRequest(
    private val client: OkHttpClient,
    private val timeoutMillis: Long = 25_000L,
) {
    // GET requests are retried once after a connection-level failure.
    suspend fun <T> read(request: Request, parse: (Response) -> T): T =
        withTimeoutOrNull(timeoutMillis) {
            try {
                once(request, parse)
            } catch (error: IOException) {
                // Only GET requests that failed with unknown-host, connect or socket errors are
                // retried; any other IOException, including one thrown by parse, propagates.
                if (request.method != "GET" || error !is UnknownHostException && error !is ConnectException && error !is SocketException) throw error
                // This pause counts against the same timeoutMillis deadline.
                delay(400)
                once(request, parse)
            }
        } ?: throw NetworkDeadlineException()

    private suspend fun <T> once(request: Request, parse: (Response) -> T): T = kotlinx.coroutines.suspendCancellableCoroutine { cont ->
        val call = client.newCall(request)
        // Cancellation, including the withTimeoutOrNull deadline, aborts the in-flight OkHttp
        // call.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object: Callback {
            override fun onFailure(call: Call, error: IOException) { cont.resumeWithException(error) }
            // The response is closed once parse returns, and any exception from parse resumes the
            // caller as a failure.
            override fun onResponse(call: Call, response: Response) { cont.resumeWith(runCatching { response.use(parse) }) }
        })
    }
}
