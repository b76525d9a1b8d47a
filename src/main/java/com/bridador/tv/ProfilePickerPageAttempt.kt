/*
 * Runs one profile-picker request with an optional code, passes the response to done unless the
 * page is disposed, and turns failures into UI. Lock and code errors show the code form again, and
 * its submit retries through attempt. Busy and the code controls' alpha are reset whatever the
 * outcome.
 */
package com.bridador.tv

import android.os.SystemClock
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal suspend fun ProfilePickerPage.attemptRequest(
    call: suspend (String?) -> JSONObject,
    code: String?,
    done: (JSONObject) -> Unit
) {
    try {
        val response = call(code)
        if (!code.isNullOrBlank()) resendAt = 0L
        if (!disposed) done(response)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the generic handler below does not swallow it.
        throw error
    } catch (error: ApiMessageException) {
        if (!disposed) {
            // 423 reopens the form even without a code, while 422 and 429 reopen it only when a
            // code was sent.
            if (error.status == 423 || code != null && (error.status == 422 || error.status == 429)) {
                // show the code form again, keeping the server's retry delay
                if (error.retryAfter > 0) {
                    // A retryAfter of 30 puts resendAt 30000 ms past the current elapsed time.
                    resendAt = SystemClock.elapsedRealtime() + error.retryAfter * 1000L
                }
                renderCode(error.message) { next -> attempt(call, next, done) }
                codeField?.invalid = code != null
                if (code == null) sendExitCode()
            } else {
                toast(error.message ?: "درخواست انجام نشد.")
            }
        }
    } catch (error: Exception) {
        if (!disposed) {
            if (coding) codeNotice?.text = NetworkErrors.message(error) else toast(NetworkErrors.message(error))
        }
    } finally {
        busy = false
        codeControls.forEach { it.alpha = 1f }
    }
}
