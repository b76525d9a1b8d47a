package com.bridador.tv

import android.app.AlertDialog
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import org.json.JSONObject

/**
 * Page state lives in these fields. A page is rebuilt from them rather than kept, so each return
 * action re-runs its opener.
 */
class MainActivity : ComponentActivity() {

    private lateinit var api: Api
    private var screen = "home"
    private var currentDetail: DetailPage? = null
    private var currentLogin: LoginPage? = null
    private var currentMagazine: MagazinePage? = null
    private var detailExtras: Job? = null
    private var detailReturn: (() -> Unit)? = null
    private var detailSearchId = 0L
    private var mandatoryUpdate = false
    private var pendingUserListTitle: JSONObject? = null
    private var reconnectRefresh: (() -> Unit)? = null
    private var sectionReturn: (() -> Unit)? = null
    private var userListDialog: AlertDialog? = null

    /**
     * Opens a title's detail page and remembers the search id so the page can be tied to the
     * search that led to it.
     */
    private fun detail(
        item: JSONObject,
        searchId: Long,
        origin: () -> Unit
    ) = withProfile {
        showDetail(item, origin, searchId = searchId)
    }

    /**
     * A non-null url starts the magazine with that article already open in the reader; null opens
     * the magazine front page.
     */
    fun openMagazineArticle(url: HttpUrl?, origin: () -> Unit) {
        val state = MagazineState()
        if (url != null) {
            state.returnFromReader = true
            state.reading.add(MagazineReading(url))
        }
        magazine(origin, state)
    }

    private fun magazine(
        origin: () -> Unit = ::home,
        state: MagazineState = MagazineState()
    ) {
        // While an update is mandatory, the magazine can't be opened.
        if (mandatoryUpdate) return
        leavePage()
        screen = "magazine"
        // Rebuilding with the same state object keeps the reading stack and position when coming
        // back from a title or sign-in.
        val returnToMagazine: () -> Unit = { magazine(origin, state) }
        // Clearing this stops a title opened from the magazine from inheriting an older detail
        // page's origin.
        detailReturn = null
        sectionReturn = returnToMagazine
        currentMagazine = MagazinePage(
            activity = this,
            scope = lifecycleScope,
            api = api,
            token = ::contentToken,
            state = state,
            detail = ::detail,
            back = origin,
            openTitle = { item -> detail(item, returnToMagazine) },
            signIn = {
                leavePage()
                displayScreen("login")
                sectionReturn = returnToMagazine
                currentLogin = LoginPage(
                    activity = this,
                    scope = lifecycleScope,
                    api = api,
                    auth = AuthSession(this),
                    back = returnToMagazine
                ).also { it.show() }
            },
            play = ::play
        ).also { it.show() }
    }

    private fun showDetail(
        item: JSONObject,
        origin: (() -> Unit)? = null,
        resumePlayback: PlaybackRequest? = null,
        restoredMagazine: TitleMagazinePage? = null,
        searchId: Long = 0L
    ) {
        if (item.optString("type").equals("episode", true)) {
            // A missing, zero or negative number becomes 1, so season 0 episode -2 plays season 1
            // episode 1.
            val season = item.optInt("season_number", 1).coerceAtLeast(1)
            val episode = item.optInt("episode_number", 1).coerceAtLeast(1)
            val path = "series/${item.optString("series_id")}/seasons/$season/episodes/$episode/play-links"
            play(
                path,
                name(item),
                englishName(item),
                item.optString("year"),
                item.optString("series_name"),
                season,
                episode,
                TvUi(this).poster(item)
            )
            // Episodes go straight to playback and never show a detail page.
            return
        }
        // An explicit origin wins, then the previous detail origin, then home. Storing it lets
        // related titles opened from this page keep the same way back.
        val returnTo: () -> Unit = origin ?: detailReturn ?: { home() }
        detailReturn = returnTo
        val base = if (isSeries(item)) "series" else "movies"
        val id = item.optString("id")
        val path = "$base/$id"
        displayScreen("detail", AppAnalytics.contentScreen("detail/$base", id))
        shell(name(item))
        detailSearchId = searchId
        val signedIn = AuthSession(this).current() != null
        // After reconnecting, the page reloads with the same search id and origin.
        reconnectRefresh = { detail(item, searchId, returnTo) }
        load {
            val downloads = OfflineDownloads.get(this@MainActivity)
            val cached = downloads.detail(path)
            // Offline with a saved copy: use it; otherwise ask the server and fall back to the saved copy
            val details = if (!OfflineNetwork.connected(this@MainActivity) && cached != null) {
                cached
            } else {
                try {
                    api.get(path, contentToken())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A 4xx reply is shown as an error even when a saved copy exists. Other
                    // failures use the saved copy if there is one.
                    if (e is ApiMessageException && e.status in 400..499) throw e
                    cached ?: throw e
                }
            }
            // Only finished downloads count as available offline.
            val offlinePaths = downloads.entries()
                .filter { it.complete }
                .map { it.title.playback.path }
                .toSet()
            val page = DetailPage(
                this@MainActivity,
                details,
                isSeries(item),
                returnTo,
                {
                    play(
                        "$path/play-links",
                        name(details),
                        englishName(details),
                        details.optString("year"),
                        "",
                        0,
                        0,
                        TvUi(this@MainActivity).poster(item)
                    )
                },
                { userLists(UserListsState(), { detail(item, returnTo) }) },
                { seasonNumber: Int, episodeNumber: Int, episodeTitle: String ->
                    play(
                        "$path/seasons/$seasonNumber/episodes/$episodeNumber/play-links",
                        episodeTitle,
                        englishName(details),
                        details.optString("year"),
                        name(item),
                        seasonNumber,
                        episodeNumber,
                        TvUi(this@MainActivity).poster(details)
                    )
                },
                { title: JSONObject -> detail(title, returnTo) },
                { url: HttpUrl? -> openMagazineArticle(url) { detail(item, returnTo) } },
                false,
                signedIn,
                "$path/play-links",
                {
                    // The type is "movie" here, not the "movies" path segment. The check below
                    // compares against the same values.
                    pendingUserListTitle = JSONObject()
                        .put("id", details.optString("id"))
                        .put("type", if (isSeries(item)) "series" else "movie")
                    detail(item, returnTo)
                },
                {
                    play(
                        "$path/play-links",
                        name(details),
                        englishName(details),
                        details.optString("year"),
                        "",
                        0,
                        0,
                        TvUi(this@MainActivity).poster(details)
                    )
                },
                { seasonNumber: Int, episodeNumber: Int ->
                    play(
                        "$path/seasons/$seasonNumber/episodes/$episodeNumber/play-links",
                        name(details),
                        englishName(details),
                        details.optString("year"),
                        name(details),
                        seasonNumber,
                        episodeNumber,
                        TvUi(this@MainActivity).poster(details)
                    )
                },
                offlinePaths
            )
            currentDetail = page
            page.show()
            // Play links are fetched ahead only on a fresh open, not when a magazine page is
            // restored.
            if (restoredMagazine == null) {
                lifecycleScope.launch {
                    try {
                        api.get("$path/play-links", contentToken())
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Prefetch only; the page loads the links again when needed
                    }
                }
            }
            // A title queued for the list picker opens it once its own detail page is shown
            pendingUserListTitle
                ?.takeIf { pending ->
                    pending.optString("id") == details.optString("id") &&
                        pending.optString("type") == if (isSeries(item)) "series" else "movie"
                }
                ?.let { pending ->
                    pendingUserListTitle = null
                    userListDialog = UserListForms.picker(this@MainActivity, lifecycleScope, api, pending)
                }
            page.bindReactions { reaction: String ->
                lifecycleScope.launch {
                    page.showReactions(api.get("$path/reactions/$reaction", contentToken()))
                }
            }
            // The job is kept in detailExtras. Resumed playback starts only after the magazine
            // section is shown, and user lists are shown after that.
            detailExtras = lifecycleScope.launch {
                val magazine = restoredMagazine ?: TitleMagazinePage(api.get("$path/magazine", contentToken()))
                page.showMagazine(magazine)
                if (resumePlayback != null) {
                    play(resumePlayback)
                }
                page.showUserLists({ userLists(UserListsState(), { detail(item, returnTo) }) }, signedIn)
            }
        }
    }
}
