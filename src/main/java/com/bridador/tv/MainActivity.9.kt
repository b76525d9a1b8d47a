package com.bridador.tv

import android.content.Intent
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

// This file is one section of the MainActivity class. It covers starting playback,
// opening the login page for playback, showing downloads, and launching offline files.
// Members from other sections used here:
//   fun leavePage()
//   fun displayScreen(screen: String, extra: String? = null)
//   fun load(block: suspend () -> Unit)
//   fun home(arg1: String? = null, flag1: Boolean = false, arg2: String? = null, arg3: String? = null, flag2: Boolean = false)
//   fun detail(item: JSONObject, origin: () -> Unit)
//   fun withProfile(block: () -> Unit)
class MainActivity : ComponentActivity() {
    internal lateinit var api: Api
    private var pendingPlayback: PlaybackRequest? = null
    private var detailReturn: (() -> Unit)? = null
    private var profilesReady = false
    private var profileToken: String? = null
    internal var currentLogin: LoginPage? = null
    private var currentDownloads: DownloadsPage? = null
    private var detailSearchId = 0L
    internal var mandatoryUpdate = false

    internal fun play(request: PlaybackRequest) {
        if (mandatoryUpdate) return
        // A positive requestedAt means this request was already timed, so its original timestamp
        // and searchId are kept and startup time is measured from the first tap.
        val timedRequest = if (request.requestedAt > 0) request
        else request.copy(
            requestedAt = SystemClock.elapsedRealtime(),
            searchId = detailSearchId
        )
        lifecycleScope.launch {
            // A completed download is always preferred, even when the network is up.
            val offline = OfflineDownloads.get(this@MainActivity).completed(timedRequest.path)
            val mode = if (offline != null) "Offline" else "Online"
            // This checks the incoming request, not the timed copy, so "Play Requested" is logged
            // only once, on the first pass.
            if (request.requestedAt <= 0) AppAnalytics.quality(this@MainActivity, timedRequest.path, "Play Requested", mode)
            if (offline != null) {
                launchOffline(offline, timedRequest)
                return@launch
            }
            if (!OfflineNetwork.connected(this@MainActivity)) {
                AppAnalytics.startupError(this@MainActivity, timedRequest.path, mode, "NO_NETWORK_OR_DOWNLOAD")
                Toast.makeText(this@MainActivity, "برای تماشای آفلاین، ابتدا دانلود این عنوان را کامل کنید.", Toast.LENGTH_LONG).show()
                return@launch
            }
            playOnline(timedRequest)
        }
    }

    private fun playOnline(request: PlaybackRequest) {
        if (AuthSession(this).current() == null) {
            openPlaybackLogin(request)
            return
        }
        withProfile { showPlay(request) }
    }

    internal fun openPlaybackLogin(request: PlaybackRequest) {
        // The return target is captured before leaving the page, with home as the fallback when no
        // detail page was open.
        val returnDetail = detailReturn ?: { home() }
        leavePage()
        displayScreen("login")
        profilesReady = false
        profileToken = null
        pendingPlayback = request
        currentLogin = LoginPage(
            this,
            lifecycleScope,
            api,
            AuthSession(this),
            {
                // Only resume playback when the login actually produced a session
                val authorized = if (AuthSession(this).current() != null) request else null
                withProfile {
                    // Identity check: the pending request is cleared only if it is still this one
                    // and has not been replaced by a newer request.
                    if (pendingPlayback === request) pendingPlayback = null
                    if (authorized != null) showPlay(authorized) else returnDetail()
                }
            },
            title = request.seriesTitle.ifBlank { request.title }
        ).also(LoginPage::show)
    }

    private fun showPlay(request: PlaybackRequest) = load {
        val detail = api.title(request.path)
        val episodes = api.seriesEpisodes(request.path)
        val index = MediaSelector.episodeIndex(request, episodes)
            .coerceIn(0, episodes.lastIndex)
        val media = MediaSource.plan(detail, episodes, index)
        if (media.isEmpty()) error("پخش این عنوان بدون دانلود ممکن نیست.")
        // Falls back to the first playable source when the chosen episode has none.
        val selected = media.firstOrNull { it.episodeIndex == index } ?: media.first()
        // Films have no episode list, so the title detail itself is used.
        val selectedTitle = episodes.getOrNull(selected.episodeIndex) ?: detail
        // Series use the show poster rather than the episode image.
        val poster = if (MediaSource.isSeries(detail)) detail.optString("poster") else selectedTitle.optString("poster")
        startActivity(
            Intent(this@MainActivity, PlayerActivity::class.java)
                .putExtra("data", media.toJson())
                .putExtra("index", selected.episodeIndex)
                .putExtra("title", MediaSource.localTitle(detail))
                .putExtra("title_en", MediaSource.englishTitle(detail))
                .putExtra("year", MediaSource.displayedYear(detail))
                .putExtra("key", request.path)
                .putExtra("continue_poster", poster)
                .putExtra("series_title", if (MediaSource.isSeries(detail)) MediaSource.localTitle(detail) else "")
                .putExtra("season_number", selectedTitle.optInt("season", -1))
                .putExtra("episode_number", if (MediaSource.isSeries(detail)) selectedTitle.optInt("episode", -1) else -1)
                .putExtra("analytics_requested_at", request.requestedAt)
                .putExtra("analytics_search_id", request.searchId)
        )
    }

    internal fun showDownloads() {
        leavePage()
        displayScreen("downloads")
        currentDownloads = DownloadsPage(
            this,
            lifecycleScope,
            { title: OfflineTitle -> play(title.playback) },
            { title: OfflineTitle ->
                detail(title.playback.titleItem()) { showDownloads() }
            },
            { message: String -> Toast.makeText(this, message, Toast.LENGTH_LONG).show() },
            { screen: String -> displayScreen(screen) }
        ).also(DownloadsPage::show)
    }

    private fun launchOffline(
        entry: OfflineEntry,
        request: PlaybackRequest
    ) {
        if (mandatoryUpdate) return
        // Copies the analytics timing from the request onto the stored playback details.
        val playback = entry.title.playback.copy(
            requestedAt = request.requestedAt,
            searchId = request.searchId
        )
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("offline_download_id", entry.title.id)
                .putExtra("data", entry.title.data.toString())
                .putExtra("index", 0)
                .putExtra("title", playback.title)
                .putExtra("title_en", playback.englishTitle)
                .putExtra("year", playback.year)
                .putExtra("key", playback.path)
                .putExtra("continue_poster", playback.poster)
                .putExtra("series_title", playback.seriesTitle)
                .putExtra("season_number", playback.season)
                .putExtra("episode_number", playback.episode)
                .putExtra("analytics_requested_at", playback.requestedAt)
                .putExtra("analytics_search_id", playback.searchId)
        )
    }

}
