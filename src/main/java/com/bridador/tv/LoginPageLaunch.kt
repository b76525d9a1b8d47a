package com.bridador.tv

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/**
 * Runs one request for the page. Errors of the current request are shown to the user, and a
 * server-supplied retry wait on the code step delays Resend. Only the current request (matching
 * ticket) releases the busy lock.
 */
internal suspend fun CoroutineScope.runLaunchBody(
    page: LoginPage,
    ticket: Int,
    block: suspend CoroutineScope.() -> Unit
) {
    try {
        block()
    } catch (cancelled: CancellationException) {
        // Rethrow cancellation so it is never painted as a request error.
        throw cancelled
    } catch (error: Exception) {
        // Stale requests (older ticket) and disposed pages show nothing.
        if (!page.disposed && ticket == page.requestSerial) {
            val apiMessage = error as? ApiMessageException
            page.paint(apiMessage?.message ?: NetworkErrors.message(error), true)
            if (page.step == LoginPage.Step.Code && apiMessage != null && apiMessage.retryAfter > 0) {
                // retryAfter is in seconds, e.g. 30 gives now + 30000 ms.
                page.resendAt = SystemClock.elapsedRealtime() + apiMessage.retryAfter * 1_000L
                page.arm()
            }
        }
    } finally {
        // Runs on cancellation too, so a cancelled current request still unlocks.
        val current = ticket == page.requestSerial
        if (current) page.busy = false
        // Success and Account steps skip re-enabling the controls.
        if (current && !page.disposed && page.step != LoginPage.Step.Success &&
            page.step != LoginPage.Step.Account
        ) {
            page.setBusy(false)
        }
    }
}
