package com.bridador.tv

import android.app.AlertDialog
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private var job: Job? = null
    private var profileJob: Job? = null
    private var currentProfiles: ProfilePickerPage? = null
    private var profilesReady = false
    private var profileToken: String? = null
    lateinit var api: Api
    var downloadPreparation: Job? = null
    var downloadDialog: AlertDialog? = null

    fun downloadExtras(title: OfflineTitle) {
        // A second call while the extras are still being prepared, or while their dialog is open,
        // is ignored.
        if (downloadPreparation?.isActive == true) return
        if (downloadDialog?.isShowing == true) return
        if (!OfflineNetwork.connected(this)) {
            Toast.makeText(this, "برای دریافت فایل‌های همراه به اینترنت وصل شوید.", Toast.LENGTH_LONG).show()
            return
        }
        downloadPreparation = lifecycleScope.launch {
            val dialog = AlertDialog.Builder(this@MainActivity)
                .setMessage("در حال دریافت فایل‌های همراه…")
                .setNegativeButton("انصراف") { _, _ -> downloadPreparation?.cancel() }
                .create()
            // Cancelling the dialog by the negative button or by dismissal also cancels the
            // preparation job.
            dialog.setOnCancelListener { downloadPreparation?.cancel() }
            downloadDialog = dialog
            dialog.show()
            try {
                val downloads = OfflineDownloads.get(this@MainActivity)
                val entry = downloads.entries().firstOrNull { it.title.id == title.id }
                    ?: error("دانلود در دسترس نیست.")
                val payload = api.playback(title.playback.path)
                // The playback response may wrap its fields in "data" or carry them at the top
                // level; both are accepted.
                val data = payload.optJSONObject("data") ?: payload
                val streams = data.optJSONArray("streams")?.objects().orEmpty()
                val reference = title.data.optJSONArray("streams")?.optJSONObject(0)
                // Prefer the stream with the saved URL, then one with the same audio type.
                val stream = streams.firstOrNull { it.optString("url") == reference?.optString("url") }
                    ?: streams.firstOrNull { it.optString("audio_type") == reference?.optString("audio_type") }
                    ?: error("صدای این دانلود در دسترس نیست.")
                downloads.completeAssets(entry, data, stream)
                dialog.dismiss()
                showDownloads()
            } catch (e: CancellationException) {
                dialog.dismiss()
                throw e
            } catch (_: PlaybackLoginRequired) {
                dialog.dismiss()
                // After a successful login the same title is tried again from the start.
                userListsLogin { downloadExtras(title) }
            } catch (_: Exception) {
                Toast.makeText(this@MainActivity, "فایل‌های همراه دریافت نشد. دوباره تلاش کنید.", Toast.LENGTH_LONG).show()
                dialog.dismiss()
            }
        }
    }

    private suspend fun downloadTitleSteps(downloads: OfflineDownloads, activity: MainActivity, request: PlaybackRequest, payload: JSONObject) {
        downloads.cleanupExpired()
        // Stops here if the preparation was cancelled while expired downloads were being cleaned
        // up.
        if (activity.downloadPreparation?.isCancelled == true) return
        if (downloads.existing(request.item, request.source) != null) return
        if (!OfflineNetwork.connected(activity)) return
        val data = payload.optJSONObject("data") ?: payload
        val streams = data.optJSONArray("streams")?.objects().orEmpty()
        if (streams.isEmpty()) return
        // Stream choice order: the request's stream URL, then the request URL, then the same audio
        // type, else the first stream. The list is non-empty here.
        val stream = streams.firstOrNull { it.optString("url") == request.stream.url }
            ?: streams.firstOrNull { it.optString("url") == request.url }
            ?: streams.firstOrNull { it.optString("audio_type") == request.stream.audioType }
            ?: streams.first()
        downloads.download(request, data, stream, this@MainActivity::downloadCanContinue)
    }

    fun downloadTitle(request: PlaybackRequest, payload: JSONObject) {
        if (downloadPreparation?.isActive == true) return
        val downloads = OfflineDownloads.get(this)
        downloadPreparation = lifecycleScope.launch {
            downloadTitleSteps(downloads, this@MainActivity, request, payload)
        }
    }

    fun contentToken(): String? {
        val session = AuthSession(this)
        val account = session.current() ?: return null
        // The token is returned only for a restricted profile; otherwise null.
        return account.token.takeIf { session.profileRestricted() }
    }

    fun withProfile(block: () -> Unit) {
        val account = AuthSession(this).current()
        if (account == null) { profilesReady = false; profileToken = null; block(); return }
        // && binds tighter than ||. Offline, or already checked for this same token, the stored
        // gate decides without a network call.
        if (!OfflineNetwork.connected(this) || profilesReady && profileToken == account.token) {
            if (AuthSession(this).needsProfileChoice()) showProfiles(block) else block()
            return
        }
        // Only the latest check survives, so an earlier block never runs once a newer one is
        // requested.
        profileJob?.cancel()
        profileJob = lifecycleScope.launch {
            try {
                val payload = api.get("auth/me", account.token)
                val session = AuthSession(this@MainActivity)
                session.refresh(payload, account.token)
                // If the signed-in account changed during the refresh, the result is dropped and
                // block is not run.
                if (session.current()?.token != account.token) return@launch
                val gate = AuthPayload.viewing(payload)
                AuthSession(this@MainActivity).saveGate(gate)
                profilesReady = true
                profileToken = account.token
                profileJob = null
                if (gate.chooseProfile) showProfiles(block) else block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Even on failure the token counts as checked, so later calls use the stored gate
                // instead of retrying.
                if (e is ApiMessageException && e.status == 401) AuthSession(this@MainActivity).clear(account.token)
                profilesReady = true
                profileToken = account.token
                profileJob = null
                if (AuthSession(this@MainActivity).needsProfileChoice()) showProfiles(block) else block()
            }
        }
    }

    private fun showProfiles(then: () -> Unit) {
        leavePage()
        displayScreen("profiles")
        // The second callback runs then only once no profile choice is still needed.
        currentProfiles = ProfilePickerPage(
            this, lifecycleScope, api, AuthSession(this), then,
            { if (!AuthSession(this).needsProfileChoice()) then() }, this::profilePageSelect,
        ).also { it.show() }
    }

}
