/*
 * Drives one title's detail page inside the caller's coroutine scope. The start method fills the
 * magazine section, either from a restored page or by fetching from offset 0. It then starts user
 * lists, comments, reactions, view tracking, related titles and the signed-in watchlist state,
 * resumes any handed-over playback, and suspends until the scope is cancelled. A mutable reference
 * box holds the magazine page, so the article callback reads whatever page the box holds when an
 * article opens.
 */
package com.bridador.tv

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import org.json.JSONObject

internal class DetailSession(
    private val activity: MainActivity,
    private val page: DetailPage,
    private val item: JSONObject,
    private val path: String,
    private val returnTo: () -> Unit,
    private val resumePlayback: PlaybackRequest?,
    private val restoredMagazine: TitleMagazinePage?,
    private val signedIn: Boolean
) {
    suspend fun start(scope: CoroutineScope) {
        // The box is passed to fetchMagazine and read by articleAnchor, so both work with the same
        // page value.
        val magazine = Ref.ObjectRef<TitleMagazinePage>().apply { element = restoredMagazine ?: TitleMagazinePage(emptyList(), null) }
        val articleAnchor: (HttpUrl) -> Unit = { url ->
            // Coming back from the article restores the magazine as it was when the article was opened.
            val articles = magazine.element
            activity.openMagazineArticle(url) {
                activity.withProfile { activity.showDetail(item, returnTo, restoredMagazine = articles) }
            }
        }
        fun loadMagazine(offset: Int) = fetchMagazine(scope, page, activity, item, offset, magazine, articleAnchor)
        if (restoredMagazine != null) {
            page.titleMagazine(
                magazine.element,
                { offset: Int -> loadMagazine(offset) },
                articleAnchor,
            )
            // With a restored page, nothing is fetched at first; the page is shown directly and
            // then restored.
            page.restoreMagazine()
        } else {
            loadMagazine(0)
        }
        scope.launch { showDetailLoadUserLists(activity, item, page, returnTo) }
        CommentThread(page.commentPanel, scope, activity.api, "$path/comments", token = ShowDetailTokenProvider(activity))
            .start(ShowDetailLoginPrompt(activity, item, returnTo))
        scope.launch { showDetailReactions(activity, page, path) }
        scope.launch { trackDetailView(activity, path) }
        fetchRelated(scope, page, activity, path)
        scope.launch {
            if (!signedIn) return@launch
            // A guest or a missing account skips the watchlist entirely.
            val account = AuthSession(activity).current() ?: return@launch
            val token = account.token
            val kind = if (activity.isSeries(item)) "series" else "movie"
            val id = item.optString("id").ifBlank { return@launch }
            // A failed request becomes null state, which binds as not bookmarked with no bookmark
            // id.
            val state = runCatching {
                AccountPayload.bookmark(activity.api.get("account/bookmarks/$kind/$id", token))
            }.getOrNull()
            // These checks stop the result from binding after cancellation, or after another
            // detail page has replaced this one.
            ensureActive()
            if (activity.currentDetail !== page) return@launch
            page.bindWatchlist(state?.bookmarked == true, FetchWatchlistCallback(activity, page, kind, id, Ref.ObjectRef<String?>().apply { element = state?.bookmarkId }))
        }
        if (resumePlayback != null) activity.play(resumePlayback)
        // This keeps start suspended for the page's lifetime. The launched coroutines keep running
        // in the scope until it is cancelled.
        awaitCancellation()
    }
}
