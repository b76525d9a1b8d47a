/*
 * Runs one QR sign-in attempt for a QrLoginPanel: fetch a challenge, or build a local one in
 * preview or without an api, then render its URI to a bitmap on the Default dispatcher, fill the
 * panel's views, start a countdown in the panel's own scope, and poll until there is an outcome.
 * Every step that touches the panel after a suspension first checks panel.disposed, so a closed
 * panel is never written to. On success it saves the account to panel.session, cancels the
 * countdown and calls onDone, in that order.
 */
package com.bridador.tv

import android.os.SystemClock
import android.view.View
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Asks the server for a QR challenge, shows it, then polls until the phone approves it (the session
 * is saved and the page is done), the code expires or is used up, or the panel is disposed.
 * Answers: auth/qr gives the challenge; auth/qr/poll gives "pending" until approved, then the
 * account as auth/verify does; 410 means expired or used; 429 asks to wait.
 */
internal suspend fun CoroutineScope.pollLoop(panel: QrLoginPanel) {
    val api = panel.api
    // With no api or in preview, the challenge is built locally from the base URL's host and no
    // request is sent.
    val challenge = if (panel.preview || api == null) {
        val host = java.net.URI(api?.base ?: "https://www.streaming.example/")
        QrLoginChallenge("0".repeat(64), "previewcode00001", "https://${host.host}/tv/link/previewcode00001", 600, 5)
    } else try {
        QrLoginPayload.challenge(api.post("auth/qr", JSONObject()), api.base)
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        if (panel.disposed) return
        panel.status.text = (e as? ApiMessageException)?.message ?: NetworkErrors.message(e)
        panel.refresh.text = "دریافت QR جدید"
        return
    }
    val image = withContext(Dispatchers.Default) { panel.bitmap(challenge.uri) }
    if (panel.disposed) return
    panel.qr.setImageBitmap(image); panel.qr.visibility = View.VISIBLE
    panel.link.text = challenge.uri
    panel.status.text = "منتظر تأیید در گوشی…"
    panel.refresh.text = "دریافت QR جدید"
    // The deadline is expiresIn seconds past the current uptime; for example, 600 gives 600000 ms.
    val deadline = SystemClock.elapsedRealtime() + challenge.expiresIn * 1000L
    panel.countdown = panel.scope.launch { panel.countdown(deadline) }
    // A preview stops here with the QR and countdown showing, and it never polls.
    if (panel.preview || api == null) return
    var wait = challenge.interval
    while (!panel.disposed) {
        delay(wait * 1000L)
        val answer = try {
            api.post("auth/qr/poll", JSONObject().put("device_code", challenge.deviceCode))
        } catch (e: ApiMessageException) {
            when (e.status) {
                // Backs off after a 429, and the raised wait is kept for later polls: with
                // interval 5 and retryAfter 10, the next wait is 15 s.
                429 -> { wait = maxOf(wait, e.retryAfter) + 5; continue }
                410 -> { if (!panel.disposed) panel.expired(); return }
                else -> { panel.status.text = e.message; continue }
            }
        } catch (_: IOException) { continue }
        if (answer.optString("status") == "pending") continue
        // A non-pending answer with no account throws out of the loop, past both catches.
        val account = AuthPayload.verified(answer) ?: error("Missing account")
        // This throws if the coroutine was cancelled while the poll was in flight, so a cancelled
        // attempt never saves a session.
        ensureActive()
        if (panel.disposed) return
        panel.session?.save(account)
        panel.countdown?.cancel()
        panel.onDone()
        return
    }
}
