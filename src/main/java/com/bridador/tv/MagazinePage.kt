/*
 * Drives the TV magazine screens: a paged feed grid with topic filters, an article reader, and a
 * comments view. Each screen replaces the activity's content view. Navigation state lives in the
 * shared MagazineState, so a rebuilt page can resume where it left off. state.reading is a stack
 * of opened articles: show() and back() pick the screen from its top item, and
 * openArticle/openLink push or clear it. Network work runs in a child coroutine scope.
 * closeArticle must run before the stack changes, because it saves the reader's scroll offset into
 * whichever item is then on top.
 */
package com.bridador.tv

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import org.json.JSONObject

internal class MagazinePage(
    private val activity: Activity,
    parent: CoroutineScope,
    private val api: Api,
    token: () -> String?,
    private val state: MagazineState,
    private val onNavigate: (String) -> Unit,
    private val onBack: () -> Unit,
    private val onTitle: (JSONObject) -> Unit,
    private val onCommentLogin: () -> Unit,
    private val onScreen: (String) -> Unit,
) {
    /**
     * A SupervisorJob parented to the caller's Job means cancelling this scope in dispose() leaves
     * the parent running. The parent's cancellation still reaches it, and one failed child
     * coroutine does not cancel its siblings.
     */
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    private val repository = MagazineRepository(api, token)
    private val style = MagazineStyle(activity)
    private val ui = style.ui
    private var feedJob: Job? = null
    private var articleJob: Job? = null
    private var commentJob: Job? = null
    private var reader: WebView? = null
    private var rows: FeedAdapter? = null
    private var grid: RecyclerView? = null
    private var topics: LinearLayout? = null
    /**
     * Shared by loadFeed, renderFeed and maybeLoadNext: loading blocks duplicate page requests,
     * and failed replaces the loading row with a retry row and stops automatic paging.
     */
    private var loading = false
    private var failed = false
    /**
     * True only while the feed grid is the content view, so feed results that arrive after an
     * article opens update state without redrawing the grid.
     */
    private var showingFeed = false

    /**
     * Comments are reopened only if the article is already loaded. Otherwise showArticle loads it
     * and then switches to comments itself, because commentsOpen stays set.
     */
    fun show() = when {
        state.reading.isEmpty() -> showFeed()
        state.reading.last().let { it.commentsOpen && it.article != null } -> showComments()
        else -> showArticle()
    }

    fun back() {
        val item = state.reading.lastOrNull() ?: return onBack()
        if (item.commentsOpen) { item.commentsOpen = false; showArticle(); return }
        // closeArticle runs before the pop, so the reader's scroll offset goes to the item being
        // removed. Popping first would overwrite the saved offset of the article underneath.
        closeArticle()
        state.reading.removeAt(state.reading.lastIndex)
        // returnFromReader makes the last pop leave the magazine through onBack instead of showing
        // the feed, which matches the wording chosen in backDescription.
        if (state.reading.isNotEmpty()) showArticle() else if (state.returnFromReader) onBack() else showFeed()
    }

    fun dispose() {
        closeArticle()
        // Detaching the adapter lets the grid release its bound rows before the scope and its
        // pending feed work are cancelled.
        grid?.adapter = null
        scope.cancel()
    }

    private fun root() = ui.column().apply {
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        setBackgroundColor(style.ink)
    }

    private fun toolbar(title: String, back: String? = null, action: View? = null) =
        ui.row().apply {
            setPadding(ui.dp(40), ui.dp(12), ui.dp(40), ui.dp(12))
            // The optional back text replaces only the accessibility description; the visible
            // label stays the same.
            addView(ui.action("بازگشت", "back") { this@MagazinePage.back() }.also { view -> back?.let { view.contentDescription = it } },
                ui.lp(108, 44).apply { marginEnd = ui.dp(18) })
            addView(style.label(title, 22f, bold = true), ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply { weight = 1f })
            action?.let { addView(it, ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, 44)) }
        }

    private fun showFeed() {
        closeArticle()
        showingFeed = true
        onScreen("magazine")
        val column = root()
        column.addView(style.heading("مجله نمایش", "خبرها، نقدها و معرفی فیلم و سریال", null), ui.lp(MATCH, WRAP))
        val topicRow = ui.row().apply { setPadding(ui.dp(40), ui.dp(3), ui.dp(40), ui.dp(9)) }
        topics = topicRow
        column.addView(HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false; addView(topicRow) }, ui.lp(MATCH, WRAP))

        val feedAdapter = FeedAdapter()
        rows = feedAdapter
        val layout = GridLayoutManager(activity, 3).apply {
            // Cards share a row three at a time; headings and status rows span the full width.
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Looks the row up in the adapter's current list, so it agrees with whatever list
                // the adapter last applied.
                override fun getSpanSize(position: Int) =
                    if (feedAdapter.currentList.getOrNull(position) is FeedRow.Card) 1 else 3
            }
        }
        val list = RecyclerView(activity).apply {
            tag = "tv-magazine-feed"
            layoutManager = layout
            adapter = feedAdapter
            setPadding(ui.dp(34), 0, ui.dp(34), ui.dp(18))
            clipToPadding = false
            itemAnimator = null
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Every scroll rechecks the paging threshold, so focus movement down the grid
                // keeps pulling pages.
                override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) = maybeLoadNext()
            })
        }
        grid = list
        column.addView(list, ui.lp(MATCH, 0).apply { weight = 1f })
        activity.setContentView(TvNavigationShell(activity, column, "magazine", onNavigate))
        renderTopics()

        // If a request is already running with no feed yet, the page only redraws, and the pending
        // job fills the grid when it finishes.
        if (state.feed == null && !loading) loadFeed(reset = true) else renderFeed(restore = true)
    }

    private fun renderTopics() {
        val row = topics ?: return
        row.removeAllViews()
        state.topics.forEach { topic ->
            val selected = state.category == topic.id
            // A topic is marked selected when its id equals the current category, including both
            // being null.
            row.addView(ui.action(topic.name, primary = selected) { choose(topic.id) }.apply {
                isSelected = selected
                tag = "magazine-topic-${topic.id.orEmpty()}"
            }, ui.lp(WRAP, 42).apply { marginEnd = ui.dp(9) })
        }
    }

    private fun choose(id: String?) {
        // Re-choosing the active topic is ignored only once its feed has loaded, so choosing it
        // again after a failed first load retries.
        if (id == state.category && state.feed != null) return
        state.category = id
        state.feed = null
        state.focusedArticle = null
        loadFeed(reset = true)
        renderTopics()
        // renderTopics removed the focused button, so focus is moved to the newly created button
        // for the chosen id.
        topics?.findViewWithTag<View>("magazine-topic-${id.orEmpty()}")?.requestFocus()
    }

    private fun loadFeed(reset: Boolean) {
        // Paging requests are dropped while any request runs, but a reset always goes ahead and
        // cancels the pending job.
        if (!reset && loading) return
        // A reset starts at page 1. Paging uses the feed's next page and stops when there is no
        // feed or next is null.
        val page = if (reset) 1 else state.feed?.next ?: return
        feedJob?.cancel()
        // Captured before the request, so a later page is appended to the list that was on screen
        // when it was asked for.
        val previous = state.feed
        loading = true
        failed = false
        renderFeed(restore = false)
        feedJob = scope.launch {
            try {
                val next = repository.feed(state.category, page)
                // Read before topics are replaced, so the topic row is redrawn only the first time
                // topics arrive.
                val hasTopics = state.topics.isNotEmpty()
                if (next.topics.isNotEmpty()) state.topics = next.topics
                // Later pages append only latest items, with duplicates removed by id. Featured
                // items and other fields stay from the earlier pages, and only next is taken from
                // the new page.
                state.feed = if (reset || previous == null) next else previous.copy(
                    latest = (previous.latest + next.latest).distinctBy { it.id },
                    next = next.next,
                )
                if (showingFeed && !hasTopics) renderTopics()
            } catch (error: CancellationException) {
                // Rethrown so a cancelled job ends without touching loading. The cancelling reset
                // has already set it again.
                throw error
            } catch (_: Exception) {
                // A failed request keeps the previous feed and shows a retry row below it.
                failed = true
            }
            loading = false
            // Focus is restored only after a successful reset, and not while the user is moving
            // along the topic row, so the grid does not take focus from it.
            renderFeed(restore = reset && !failed && topics?.hasFocus() != true)
        }
    }

    private fun renderFeed(restore: Boolean) {
        if (!showingFeed) return
        val adapter = rows ?: return
        val list = grid ?: return
        val feed = state.feed
        val featured = feed?.featured.orEmpty()
        // Items already shown as featured are dropped from the latest section, so each article
        // appears once.
        val latest = feed?.latest.orEmpty().filterNot { item -> featured.any { it.id == item.id } }
        val items = buildList {
            if (featured.isNotEmpty()) {
                add(FeedRow.Heading("featured", "مطالب ویژه"))
                featured.forEach { add(FeedRow.Card(it, featured = true)) }
            }
            if (latest.isNotEmpty()) {
                add(FeedRow.Heading("latest", "تازه\u200cترین مطالب"))
                latest.forEach { add(FeedRow.Card(it, featured = false)) }
            }
            when {
                loading -> add(FeedRow.Status("در حال دریافت مطالب…"))
                failed -> add(FeedRow.Status("دریافت مطالب انجام نشد.", retry = true))
                // The empty message needs a loaded feed with no rows and no further page. A feed
                // that is empty now but has a next page shows nothing and lets paging continue.
                feed != null && featured.isEmpty() && latest.isEmpty() && feed.next == null ->
                    add(FeedRow.Status("هنوز مطلبی در این دسته منتشر نشده است."))
            }
        }
        // The callback runs after the diff is applied, so the positions below match the rows now
        // bound.
        adapter.submitList(items) {
            // The target is the remembered card if it is still listed, or else the first card or
            // retry row. The list scrolls to the top unless a card is remembered.
            if (restore) {
                val target = items.indexOfFirst { it.key == state.focusedArticle }
                    .takeIf { it >= 0 } ?: items.indexOfFirst { it is FeedRow.Card || (it as? FeedRow.Status)?.retry == true }
                if (target >= 0) {
                    (list.layoutManager as GridLayoutManager).scrollToPositionWithOffset(if (state.focusedArticle == null) 0 else target, 0)
                    // Posted so the row has been laid out. Focus goes to the row's content view
                    // inside its host frame.
                    list.post { (list.findViewHolderForAdapterPosition(target)?.itemView as? FrameLayout)?.getChildAt(0)?.requestFocus() }
                }
            }
            // Also checked after each submit, because a short list never scrolls and would
            // otherwise never load its next page.
            list.post { maybeLoadNext() }
        }
    }

    // Loads the next page once the last visible row is within six rows of the end.
    private fun maybeLoadNext() {
        if (!showingFeed || failed || loading || state.feed?.next == null) return
        val layout = grid?.layoutManager as? GridLayoutManager ?: return
        val count = rows?.itemCount ?: return
        val last = layout.findLastVisibleItemPosition()
        // Example: with 20 rows the threshold is 14, so a last visible row at position 14 or later
        // triggers loading. With fewer than 6 rows any visible row does.
        if (last != RecyclerView.NO_POSITION && last >= (count - 6).coerceAtLeast(0)) loadFeed(reset = false)
    }

    private fun openArticle(url: HttpUrl) {
        val id = repository.articleId(url) ?: return
        // A link to the article already on top of the stack is ignored, so the same article is not
        // pushed twice.
        if (state.reading.lastOrNull()?.let { repository.articleId(it.url) } == id) return
        // Runs before the push so the current reader's offset is saved to the article being left.
        closeArticle()
        state.reading.add(MagazineReading(url))
        showArticle()
    }

    private fun showArticle() {
        closeArticle()
        showingFeed = false
        val item = state.reading.last()
        onScreen(AppAnalytics.contentScreen("magazine/articles", repository.articleId(item.url)))
        // An article already fetched for this stack item is shown at once, without another request
        // or the loading view.
        item.article?.let { return renderArticle(item, it) }
        val column = root()
        column.addView(toolbar("مجله نمایش", backDescription()), ui.lp(MATCH, WRAP))
        val body = ui.column().apply { gravity = Gravity.CENTER }
        column.addView(body, ui.lp(MATCH, 0).apply { weight = 1f })
        body.addView(ProgressBar(activity), ui.lp(34, 34, 12))
        body.addView(style.label("در حال دریافت مطلب…", 16f, style.muted))
        activity.setContentView(column)
        // Kept in articleJob so leaving the screen with closeArticle cancels the fetch before it
        // can replace a newer view.
        articleJob = scope.launch {
            try {
                val article = coroutineScope {
                    // The discussion preview is optional; the article opens without it after the timeout.
                    val preview = async {
                        // Runs alongside the article request and never delays it by more than 2.3
                        // seconds. On timeout the value is null.
                        withTimeoutOrNull(2_300) {
                            try {
                                repository.discussionPreview(item.url)
                            } catch (error: CancellationException) {
                                // Rethrowing also lets the timeout's own cancellation reach
                                // withTimeoutOrNull, which turns it into null.
                                throw error
                            } catch (_: Exception) {
                                null
                            }
                        }
                    }
                    // If this throws, coroutineScope cancels the preview as well, and the outer
                    // catch shows the retry view.
                    val result = repository.article(item.url)
                    item.discussion = preview.await()
                    result
                }
                item.article = article
                // A stack item restored with comments open goes straight to the comments view once
                // its article has arrived.
                if (item.commentsOpen) showComments() else renderArticle(item, article)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                body.removeAllViews()
                body.addView(style.label("دریافت مطلب انجام نشد.", 17f, style.muted))
                body.addView(ui.action("تلاش دوباره", "magazine") { showArticle() }.also { it.requestFocus() }, ui.lp(136, 44, 12))
            }
        }
    }

    private fun renderArticle(item: MagazineReading, article: MagazineArticle) {
        val column = root()
        val commentButton = ui.action("خواندن و نوشتن دیدگاه", "comment") { showComments() }
        column.addView(toolbar("مجله نمایش", backDescription(), commentButton), ui.lp(MATCH, WRAP))
        // The reader scrolls back to the item's saved offset, and links inside it are routed
        // through openLink.
        val view = MagazineReader(activity, style, article, item.discussion, item.offset, ::openLink).view.also { reading ->
            reading.nextFocusUpId = commentButton.id
            commentButton.nextFocusDownId = reading.id
        }
        column.addView(view, ui.lp(MATCH, 0).apply { weight = 1f })
        // Kept so closeArticle can save the scroll position and destroy this WebView.
        reader = view
        activity.setContentView(column)
        view.requestFocus()
        // The per-item flag sends the view count once for each opened article, even when it is
        // redrawn after comments or back navigation.
        if (!item.viewRequested) {
            item.viewRequested = true
            scope.launch {
                try {
                    repository.recordView(item.url)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Counting the view is best effort.
                }
            }
        }
    }

    private fun showComments() {
        val item = state.reading.lastOrNull() ?: return
        val article = item.article ?: return
        // Comments need both the loaded article and an id parsed from its URL. Otherwise nothing
        // changes.
        val id = repository.articleId(item.url) ?: return
        onScreen("magazine/articles/$id")
        // This also cancels any earlier comment job before a new one starts below.
        closeArticle()
        item.commentsOpen = true
        val column = root()
        column.addView(toolbar("دیدگاه\u200cها", "بازگشت به مطلب"), ui.lp(MATCH, WRAP))
        val comments = CommentsPanel(activity, "مطلب")
        val content = ui.column().apply {
            setPadding(ui.dp(46), ui.dp(14), ui.dp(46), ui.dp(24))
            addView(style.label(article.title, 19f, bold = true), ui.lp(MATCH, WRAP).apply { bottomMargin = ui.dp(16) })
            addView(comments)
        }
        column.addView(ScrollView(activity).apply { addView(content) }, ui.lp(MATCH, 0).apply { weight = 1f })
        activity.setContentView(column)
        // A separate supervisor child of the page scope lets closeArticle cancel the comment work
        // alone, while dispose() still cancels it with everything else.
        val job = SupervisorJob(scope.coroutineContext[Job])
        commentJob = job
        CommentThread(comments, CoroutineScope(scope.coroutineContext + job), api, "articles/$id/comments",
            { items, total -> item.discussion = MagazinePayload.discussionPreview(items, total) },
            { AuthSession(activity).current()?.token }).start(onCommentLogin)
    }

    private fun closeArticle() {
        articleJob?.cancel()
        articleJob = null
        commentJob?.cancel()
        commentJob = null
        reader?.let {
            // The scroll offset is written to whatever item is on top now, which is why callers
            // run this before pushing or popping the stack.
            state.reading.lastOrNull()?.offset = it.scrollY
            it.stopLoading()
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        reader = null
    }

    private fun backDescription() =
        if (state.returnFromReader && state.reading.size == 1) "بازگشت به صفحه\u0654 قبلی" else "بازگشت به مطالب مجله"

    private fun openLink(value: String) {
        // Values that are not http or https URLs are ignored.
        val url = value.toHttpUrlOrNull() ?: return
        val title = repository.titleDestination(url)
        val article = repository.articleId(url)
        // An article-comments fragment pointing at the article on screen opens its comments
        // instead of reopening the article.
        if (url.fragment == "article-comments" && article != null && article == state.reading.lastOrNull()?.let { repository.articleId(it.url) }) {
            showComments(); return
        }
        // Title destinations leave the magazine through onTitle as a JSON object with type and id.
        if (title != null) return onTitle(JSONObject().put("type", title.first).put("id", title.second))
        if (article != null) return openArticle(url)
        if (repository.isFeed(url)) {
            closeArticle()
            // A feed link clears the whole reading stack, so back from the feed will no longer
            // return to these articles.
            state.reading.clear()
            state.returnFromReader = false
            val category = repository.category(url)
            // The loaded feed and remembered focus are reset only when the category actually
            // changes. Otherwise the cached feed is reused.
            if (category != state.category) {
                state.category = category
                state.feed = null
                state.focusedArticle = null
            }
            return showFeed()
        }
        try {
            // Any other link goes to an external app, built from the original string rather than
            // the parsed URL.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, "مرورگری برای باز کردن لینک پیدا نشد.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * key is the row's identity for diffing and focus restore. Card keys carry a featured or
     * article prefix, and every status row shares the key status, so switching from loading to
     * failed updates one row in place.
     */
    private sealed class FeedRow(val key: String) {
        data class Heading(val section: String, val title: String) : FeedRow(section)
        data class Card(val article: MagazineCard, val featured: Boolean) : FeedRow((if (featured) "feature:" else "article:") + article.id)
        data class Status(val message: String, val retry: Boolean = false) : FeedRow("status")
    }

    private class FeedHolder(val host: FrameLayout) : RecyclerView.ViewHolder(host)

    private inner class FeedAdapter : ListAdapter<FeedRow, FeedHolder>(object : DiffUtil.ItemCallback<FeedRow>() {
        override fun areItemsTheSame(old: FeedRow, new: FeedRow) = old.key == new.key
        /**
         * Data-class equality, so a row is rebound only when one of its fields changes.
         */
        override fun areContentsTheSame(old: FeedRow, new: FeedRow) = old == new
    }) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            FeedHolder(FrameLayout(activity).apply {
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height set by the
                // child.
                layoutParams = RecyclerView.LayoutParams(-1, -2)
                setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(6))
            })

        override fun onBindViewHolder(holder: FeedHolder, position: Int) {
            val row = getItem(position)
            // All row kinds share one view type, so a recycled host is cleared before the new
            // row's view is added.
            holder.host.removeAllViews()
            // Cards get a fixed height, 198 dp when featured and 172 dp otherwise, so cards in a
            // grid row line up. Headings and status rows wrap their content.
            val height = if (row is FeedRow.Card) ui.dp(if (row.featured) 198 else 172) else WRAP
            val view = when (row) {
                is FeedRow.Heading -> style.label(row.title, 18f, bold = true).apply {
                    setPadding(0, ui.dp(12), 0, ui.dp(3))
                    ViewCompat.setAccessibilityHeading(this, true)
                }
                is FeedRow.Card -> style.coverCard(row.article, if (row.featured) 198 else 172) {
                    // The card's key is remembered so that returning to the feed refocuses this
                    // card.
                    state.focusedArticle = row.key
                    openArticle(row.article.url)
                }
                is FeedRow.Status -> if (row.retry) ui.action("دریافت مطالب انجام نشد؛ تلاش دوباره", "magazine") {
                    // Retry reloads from page 1 if no feed has loaded yet, or else asks again for
                    // the next page.
                    loadFeed(reset = state.feed == null)
                } else style.label(row.message, 14f, style.muted).apply {
                    setPadding(0, ui.dp(12), 0, ui.dp(12))
                }
            }
            holder.host.addView(view, FrameLayout.LayoutParams(-1, height))
        }
    }

    internal companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
