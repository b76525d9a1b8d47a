/*
 * Builds and runs a TV search screen with a query field, recent-search chips saved in shared
 * preferences, a status area, and horizontally scrolling result rows for movies, series, artists
 * and collections. Typing goes through schedule, which waits 300 ms and then runs a quiet search.
 * Submitting goes through submit, which saves the term and shows full loading; it can be triggered
 * by the keyboard action, the search button, a chip or a retry button. search launches one request
 * coroutine and copies its results into the shared SearchState, and render then paints them. An
 * epoch counter shared by schedule, search and dispose lets results from superseded requests be
 * dropped. show must run first because every view field is lateinit and is assigned only there.
 */
package com.bridador.tv

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import java.net.URLEncoder
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Screen controller driven by callbacks. onNav goes to the navigation shell, and onOpen and
 * onArtist open a selected card or artist. The four plural callbacks serve the "more" actions on
 * section headings. contentToken is read on every request and passed to api.get; by default it
 * yields null.
 */
internal class SearchPage(
    val activity: Activity,
    private val scope: CoroutineScope,
    val api: Api,
    private val onNav: (String) -> Unit,
    private val onOpen: (JSONObject, SearchState) -> Unit,
    private val onArtist: (JSONObject, SearchState) -> Unit,
    private val onMovies: (SearchState) -> Unit,
    private val onSeries: (SearchState) -> Unit,
    private val onArtists: (SearchState) -> Unit,
    private val onCollections: (SearchState) -> Unit,
    val state: SearchState = SearchState(),
    private val contentToken: () -> String? = { null },
) {
    private val ui = TvUi(activity)
    // The recent-search list is loaded from the "search" preferences file once, at construction.
    // After that the in-memory copy is the source of truth, and each change is written back
    // through saveHistory.
    private val historyStore =
        activity.getSharedPreferences("search", Activity.MODE_PRIVATE)
    private var history = SearchHistory.decode(historyStore.getString("history", null))

    private lateinit var query: EditText
    private lateinit var summary: TextView
    private lateinit var status: LinearLayout
    private lateinit var results: LinearLayout
    private lateinit var historyHost: LinearLayout
    // Either "first", an item key in the same "type:id" or "cast:id" form as state.focusKey, or
    // null. watch consumes it on the first matching view.
    private var pendingFocus: String? = null
    // request is the in-flight network coroutine and draft is the pending debounce coroutine; each
    // is cancelled before being replaced.
    private var request: Job? = null
    private var draft: Job? = null
    // Set only while submit rewrites the field text, so the TextWatcher does not treat that
    // programmatic change as typing and schedule a second search.
    private var echo = false
    // Bumped on every new search; async results from an older epoch are discarded.
    internal var epoch = 0

    fun show() {
        val root = ui.column().apply {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(ui.ink)
        }
        root.addView(
            ui.row().apply {
                setPadding(ui.dp(40), ui.dp(14), ui.dp(40), ui.dp(8))
                addView(
                    ui.column().apply {
                        addView(ui.text("جستجو", 26f, bold = true))
                        addView(
                            ui.text("فیلم، سریال، کالکشن و هنرمند", 12f, ui.muted),
                            ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(4) },
                        )
                    },
                    ui.lp(0, WRAP_CONTENT).apply { weight = 1f },
                )
            },
            ui.lp(MATCH_PARENT, 64),
        )
        root.addView(
            ui.row().apply {
                setPadding(ui.dp(40), 0, ui.dp(40), 0)
                // The field is seeded from state.query, so rebuilding the screen with an existing
                // SearchState shows the previous term.
                query = EditText(activity).apply {
                    setText(state.query)
                    hint = "جستجوی فیلم، سریال، کالکشن یا هنرمند…"
                    contentDescription = "جستجوی فیلم، سریال، کالکشن یا هنرمند"
                    textSize = 13f
                    typeface = ui.regular
                    isSingleLine = true
                    filters = arrayOf(InputFilter.LengthFilter(80))
                    setTextColor(ui.foreground)
                    setHintTextColor(ui.muted)
                    background = ui.shape(ui.panel, ui.border, 8)
                    setPadding(ui.dp(14), 0, ui.dp(14), 0)
                    imeOptions = EditorInfo.IME_ACTION_SEARCH
                    // Accepts the search, done and go IME actions, or a hardware Enter key-down.
                    // It returns true only for those, so other actions keep their default
                    // handling.
                    setOnEditorActionListener { _, actionId, event ->
                        if (actionId in listOf(
                                EditorInfo.IME_ACTION_SEARCH,
                                EditorInfo.IME_ACTION_DONE,
                                EditorInfo.IME_ACTION_GO,
                            ) || (event?.keyCode == KeyEvent.KEYCODE_ENTER &&
                                event.action == KeyEvent.ACTION_DOWN)
                        ) {
                            submit(text.toString())
                            true
                        } else false
                    }
                    addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(
                            value: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int,
                        ) = Unit

                        override fun onTextChanged(
                            value: CharSequence?,
                            start: Int,
                            before: Int,
                            count: Int,
                        ) = Unit

                        override fun afterTextChanged(value: Editable?) {
                            // Every user edit funnels into the debounced schedule path unless
                            // submit is the one changing the text.
                            if (!echo) schedule(value?.toString().orEmpty())
                        }
                    })
                    // Losing focus, for example when D-pad navigation moves to a chip or a result,
                    // closes the soft keyboard.
                    setOnFocusChangeListener { _, focused ->
                        if (!focused) hideKeyboard()
                    }
                }
                addView(
                    query,
                    ui.lp(0, 38).apply {
                        weight = 1f
                        marginEnd = ui.dp(8)
                    },
                )
                addView(
                    ui.action("جستجو", "search", primary = true) {
                        submit(query.text.toString())
                    },
                    ui.lp(114, 38),
                )
            },
            ui.lp(MATCH_PARENT, 46),
        )
        // historyHost must exist before paintHistory runs, because paintHistory clears and refills
        // it.
        historyHost = ui.column()
        root.addView(historyHost, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        paintHistory()
        summary = ui.text("", 12f, ui.muted).apply {
            setPadding(ui.dp(40), ui.dp(8), ui.dp(40), ui.dp(4))
        }
        root.addView(summary, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        status = ui.column().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(ui.dp(40), ui.dp(16), ui.dp(40), ui.dp(8))
        }
        root.addView(status, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        results = ui.column().apply { setPadding(0, 0, 0, ui.dp(28)) }
        // The scroll view is wrapped in a clipping frame so scaled or overflowing cards do not
        // draw outside the results area.
        val resultsScroll = FrameLayout(activity).apply {
            clipChildren = true
            clipToPadding = true
            addView(
                ScrollView(activity).apply {
                    isVerticalScrollBarEnabled = false
                    isFocusable = false
                    addView(results)
                },
                FrameLayout.LayoutParams(
                    MATCH_PARENT,
                    MATCH_PARENT,
                ),
            )
        }
        root.addView(
            resultsScroll,
            ui.lp(MATCH_PARENT, 0).apply { weight = 1f },
        )
        activity.setContentView(
            TvNavigationShell(activity, root, "search", onNav),
        )
        // With earlier results in state, they are repainted without forcing focus. render still
        // honours state.focusKey, so returning from a detail page can refocus the opened item.
        if (state.searched) render(focusFirst = false) else idle()
        // Only when no item is waiting to be refocused does the query field take focus, posted so
        // it runs after the new layout is attached.
        if (state.focusKey == null) {
            query.post {
                query.requestFocus()
            }
        }
    }

    // Bumping epoch makes any coroutine that reaches its epoch check discard its result. The two
    // cancels stop the network request and the debounce timer.
    fun dispose() {
        epoch++
        request?.cancel()
        draft?.cancel()
    }

    private fun hideKeyboard() {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE)
            as? InputMethodManager)?.hideSoftInputFromWindow(query.windowToken, 0)
    }

    // Resets the screen to its pre-search look: no results, an empty summary, and the hint that
    // fits whether history is empty.
    private fun idle() {
        results.removeAllViews()
        summary.text = ""
        showHint(idleMessage())
    }

    // The wording depends on whether history has entries. refreshIdleHint compares against these
    // exact literals, so the two must change together.
    private fun idleMessage() =
        if (history.isEmpty()) "نام فیلم، سریال، کالکشن یا هنرمند را وارد کنید."
        else "نام را بنویسید یا یکی از جستجوهای اخیر را انتخاب کنید."

    private fun saveHistory() {
        // apply writes the encoded list asynchronously and does not block the UI thread.
        historyStore.edit().putString("history", SearchHistory.encode(history)).apply()
    }

    private fun remember(term: String) {
        // When SearchHistory.remember returns an equal list, nothing changed, so the preference
        // write and chip repaint are skipped.
        val updated = SearchHistory.remember(history, term)
        if (updated == history) return
        history = updated
        saveHistory()
        paintHistory()
    }

    private fun dropHistory(term: String) {
        // The lookup ignores case, matching how terms are treated as duplicates. An unknown term
        // leaves everything untouched.
        val index = history.indexOfFirst {
            it.equals(term, ignoreCase = true)
        }
        if (index < 0) return
        history = SearchHistory.forget(history, term)
        saveHistory()
        // Focus stays at the same chip position and falls back to the new last chip. Example: with
        // three terms, deleting index 2 focuses the delete button at index 1. Deleting the only
        // term gives -1, and focus returns to the query field.
        val focus = if (history.isEmpty()) -1 else index.coerceAtMost(history.lastIndex)
        paintHistory(focusIndex = focus)
        // Removing the last entry changes which idle message applies, so the hint is refreshed if
        // it is still showing.
        refreshIdleHint()
        if (focus < 0) query.post { query.requestFocus() }
    }

    private fun clearHistory() {
        // An empty history is left alone, so no redundant write or focus jump happens.
        if (history.isEmpty()) return
        history = emptyList()
        saveHistory()
        paintHistory()
        refreshIdleHint()
        query.post { query.requestFocus() }
    }

    // Only replaces the idle hint; any other status content stays intact.
    private fun refreshIdleHint() {
        // It acts only before any search and only when status holds exactly one view. A spinner,
        // failure notice or "too short" message is left untouched.
        if (state.searched || status.childCount != 1) return
        val current = status.getChildAt(0) as? TextView ?: return
        val content = current.text.toString()
        if (content != "نام فیلم، سریال، کالکشن یا هنرمند را وارد کنید." &&
            content != "نام را بنویسید یا یکی از جستجوهای اخیر را انتخاب کنید."
        ) return
        showHint(idleMessage())
    }

    // The chip row is rebuilt from scratch on each change and hidden entirely when there are no
    // terms. focusIndex picks a delete button to focus afterward.
    private fun paintHistory(focusIndex: Int = -1) {
        historyHost.removeAllViews()
        if (history.isEmpty()) {
            historyHost.visibility = View.GONE
            return
        }
        historyHost.visibility = View.VISIBLE
        val row = ui.row().apply {
            setPadding(ui.dp(40), ui.dp(8), ui.dp(40), ui.dp(4))
        }
        row.addView(
            ui.text("جستجوهای اخیر", 11f, ui.muted).apply {
                setCompoundDrawablesRelative(
                    ui.icon("clock", ui.muted, 13),
                    null,
                    null,
                    null,
                )
                compoundDrawablePadding = ui.dp(5)
            },
            ui.lp(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = ui.dp(8) },
        )
        // Each recent term is one chip holding an open button and a delete button.
        val chips = ui.row().apply { setPadding(ui.dp(4), ui.dp(3), ui.dp(4), ui.dp(3)) }
        // Delete buttons are kept in history order so focusIndex can address them after a removal.
        val deleteButtons = mutableListOf<Button>()
        history.forEach { term ->
            val chip = ui.row().apply {
                tag = "search-history-chip"
                background = ui.shape(ui.panel, ui.border, 8)
                clipChildren = true
                clipToPadding = true
            }
            // Selecting a chip runs a full submit with the stored term, which also moves that term
            // through SearchHistory.remember.
            val open = ui.action(term) { submit(term) }.apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                maxWidth = ui.dp(180)
                setHorizontallyScrolling(false)
                setPadding(ui.dp(11), 0, ui.dp(11), 0)
                contentDescription = "جستجوی $term"
            }
            chip.styleControl(open)
            val delete = ui.action("") { dropHistory(term) }.apply {
                contentDescription = "حذف $term"
                compoundDrawablePadding = 0
                setPadding(ui.dp(7), 0, ui.dp(7), 0)
                setCompoundDrawablesRelative(ui.icon("close", ui.muted, 14), null, null, null)
            }
            chip.styleControl(delete)
            chip.addView(open, ui.lp(WRAP_CONTENT, 32))
            // A thin vertical divider between the open and delete halves of the chip.
            chip.addView(View(activity).apply { setBackgroundColor(ui.border) }, ui.lp(1, 14))
            chip.addView(delete, ui.lp(30, 32))
            chips.addView(
                chip,
                ui.lp(
                    WRAP_CONTENT,
                    32,
                ).apply { marginEnd = ui.dp(8) },
            )
            deleteButtons.add(delete)
        }
        // The frame clips the horizontally scrolling chips to the space left between the label and
        // the clear-all button.
        val historyViewport = FrameLayout(activity).apply {
            tag = "search-history-viewport"
            clipChildren = true
            clipToPadding = true
            addView(
                HorizontalScrollView(activity).apply {
                    isHorizontalScrollBarEnabled = false
                    isFocusable = false
                    addView(chips)
                },
                FrameLayout.LayoutParams(
                    MATCH_PARENT,
                    MATCH_PARENT,
                ),
            )
        }
        row.addView(
            historyViewport,
            ui.lp(0, 38).apply { weight = 1f },
        )
        row.addView(
            ui.action("حذف همه") { clearHistory() }.apply {
                tag = "search-history-clear"
                textSize = 11f
                setTextColor(ui.muted)
                setPadding(ui.dp(9), 0, ui.dp(9), 0)
                background = ColorDrawable(Color.TRANSPARENT)
                // The clear-all button has no resting background and gains an accent outline only
                // while focused.
                setOnFocusChangeListener { view, focused ->
                    view.background = if (focused) {
                        ui.shape(ui.panel, ui.accent, 7)
                    } else {
                        ColorDrawable(Color.TRANSPARENT)
                    }
                }
            },
            ui.lp(WRAP_CONTENT, 32).apply { marginStart = ui.dp(8) },
        )
        historyHost.addView(row)
        // Focus is posted so it lands after the new chip views are attached. An index past the end
        // is ignored by getOrNull.
        if (focusIndex >= 0) {
            deleteButtons.getOrNull(focusIndex)?.let { delete -> delete.post { delete.requestFocus() } }
        }
    }

    // Called on the chip, so this@styleControl is the chip, not the button. When either half gains
    // focus, the whole chip rectangle is requested on screen after layout. That way the enclosing
    // horizontal scroll reveals the full chip, not just the focused half. The hasFocus check skips
    // the request if focus already moved on.
    private fun View.styleControl(target: Button) {
        target.apply {
            textSize = 11f
            background = ColorDrawable(Color.TRANSPARENT)
            setOnFocusChangeListener { view, focused ->
                view.background = if (focused) {
                    ui.shape(ui.panel, ui.accent, 7)
                } else {
                    ColorDrawable(Color.TRANSPARENT)
                }
                if (focused) {
                    this@styleControl.post {
                        if (view.hasFocus()) {
                            this@styleControl.requestRectangleOnScreen(
                                Rect(
                                    0,
                                    0,
                                    this@styleControl.width,
                                    this@styleControl.height,
                                ),
                                true,
                            )
                        }
                    }
                }
            }
        }
    }

    // Replaces all status content with a single muted message. refreshIdleHint relies on that
    // single child.
    private fun showHint(message: String) {
        status.visibility = View.VISIBLE
        status.removeAllViews()
        status.addView(ui.text(message, 16f, ui.muted))
    }

    // Used for fresh searches. It clears the old results so the spinner and message are the only
    // content.
    private fun showLoading() {
        results.removeAllViews()
        summary.text = "در حال جستجو…"
        status.visibility = View.VISIBLE
        status.removeAllViews()
        status.addView(
            ProgressBar(activity).apply { isFocusable = false },
            ui.lp(32, 32),
        )
        status.addView(
            ui.text(
                "در حال جستجو در فیلم‌ها، سریال‌ها، کالکشن‌ها و هنرمندان…",
                13f,
                ui.muted,
            ),
            ui.lp(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = ui.dp(12) },
        )
    }

    // Cancels a pending debounce so it cannot run after this search. It writes the normalized term
    // back to the field behind the echo guard, then searches with save=true so the term is
    // remembered and analytics tagging applies.
    private fun submit(raw: String) {
        draft?.cancel()
        val term = SiteSearch.term(raw)
        echo = true
        if (query.text.toString() != term) query.setText(term)
        echo = false
        hideKeyboard()
        search(term, save = true, quiet = false)
    }

    private fun schedule(raw: String) {
        draft?.cancel()
        val term = SiteSearch.term(raw)
        // When the text is edited back to the term already shown, no new search runs, unless an
        // earlier keystroke cancelled its request. The summary is restored from the current state,
        // undoing the stale marker an earlier keystroke may have set.
        if (SiteSearch.unchanged(state.query, term) && request?.isCancelled != true) {
            if (request?.isActive != true && state.searched) summary.text = tally()
            return
        }
        // Any real change invalidates the in-flight request right away, even though the
        // replacement waits for the debounce.
        epoch++
        request?.cancel()
        if (SiteSearch.ready(term) && results.childCount > 0) {
            // Mark the previous results as stale while the debounce runs.
            summary.text = "در حال جستجو…"
        }
        // The captured epoch lets the draft skip its search if another keystroke, submit or
        // dispose bumped the epoch during the 300 ms wait.
        val requestEpoch = epoch
        draft = scope.launch {
            delay(300L)
            if (requestEpoch == epoch) search(term, save = false, quiet = true)
        }
    }

    internal fun search(term: String, save: Boolean, quiet: Boolean) {
        // Only an unchanged term reached by typing keeps the current analytics id. That means a
        // retyped identical query is not recorded again by the check inside the request coroutine.
        if (!SiteSearch.unchanged(state.query, term) || save) {
            // A changed or explicitly submitted term starts a new analytics search.
            state.analyticsSearchId = 0L
        }
        state.query = term
        // Clearing focusKey makes the new results focus nothing (quiet) or their first item, never
        // an item from an older result set.
        state.focusKey = null
        epoch++
        val requestEpoch = epoch
        request?.cancel()
        // Terms that SiteSearch.ready rejects clear the results. An empty term gets the idle
        // message and anything else gets the minimum-length message. The request was already
        // cancelled above.
        if (!SiteSearch.ready(term)) {
            state.searched = false
            results.removeAllViews()
            summary.text = ""
            showHint(if (term.isEmpty()) idleMessage() else "حداقل دو حرف وارد کنید.")
            return
        }
        if (save) remember(term)
        // A quiet search keeps old results visible and only marks the summary, so typing does not
        // flash the list away. With nothing shown yet, it shows the spinner.
        if (quiet) {
            if (results.childCount > 0) summary.text = "در حال جستجو…" else showLoading()
        } else {
            showLoading()
        }
        request = scope.launch {
            try {
                // The analytics source parameter is sent only for explicit submits, not for
                // debounced typing.
                val analytics = if (save) "&analytics_source=android_tv" else ""
                val path = "search?q=${URLEncoder.encode(term, "UTF-8")}" +
                    "&limit=12$analytics"
                val response = api.get(path, contentToken())
                // Two guards run after each step: ensureActive stops a cancelled coroutine, and
                // the epoch check drops a response that a newer search has superseded.
                ensureActive()
                if (requestEpoch != epoch) return@launch
                val preview = TvSearchParser.parse(response)
                ensureActive()
                if (requestEpoch != epoch) return@launch
                // Record the search only once per analytics search id.
                if (state.analyticsSearchId == 0L) {
                    state.analyticsSearchId = AppAnalytics.recordSearch(activity, preview)
                }
                state.searched = true
                state.collections = preview.collections
                state.collectionTotal = preview.collectionTotal
                state.movies = preview.movies
                state.movieTotal = preview.movieTotal
                state.movieFailed = false
                state.series = preview.series
                state.seriesTotal = preview.seriesTotal
                state.seriesFailed = false
                state.artists = preview.artists
                // A "continues" flag is derived instead of storing the total. Example: 12 artists
                // returned with artistTotal 30 gives true, shown as 12+ in the tally and heading.
                state.artistsContinue = preview.artistTotal > preview.artists.size
                state.artistFailed = false
                // Only explicit searches move focus to the first result; debounced searches leave
                // focus in the query field.
                render(focusFirst = !quiet)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the generic handler below never turns a cancelled
                // request into a failure screen.
                throw error
            } catch (_: Exception) {
                // A failure from a superseded request is ignored so it cannot overwrite newer
                // results.
                if (requestEpoch != epoch) return@launch
                // A whole-request failure marks all three failable sections as failed and clears
                // every list and total before showing the failure screen.
                state.searched = true
                state.collections = emptyList()
                state.collectionTotal = 0
                state.movies = emptyList()
                state.series = emptyList()
                state.artists = emptyList()
                state.movieTotal = 0
                state.seriesTotal = 0
                state.artistsContinue = false
                state.movieFailed = true
                state.seriesFailed = true
                state.artistFailed = true
                failed()
            }
        }
    }

    // Full-screen failure. Retry resubmits state.query through submit, which counts as an
    // explicit, saved search.
    internal fun failed() {
        summary.text = "جستجو انجام نشد"
        results.removeAllViews()
        status.visibility = View.VISIBLE
        status.removeAllViews()
        status.addView(ui.text("جستجو انجام نشد", 19f, bold = true))
        status.addView(
            ui.text("اتصال اینترنت را بررسی کنید و دوباره تلاش کنید.", 13f, ui.muted),
            ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(10) },
        )
        status.addView(
            ui.action("تلاش دوباره", "grid", primary = true) { submit(state.query) },
            ui.lp(156, 40).apply { topMargin = ui.dp(16) },
        )
    }

    // Builds the one-line summary. Example: collectionTotal 2, movieTotal 15, seriesTotal 0 and 5
    // artists with more available give the collection, movie, series and artist counts separated
    // by bullets, with the artist count as 5+. Failed sections get the failure suffix appended.
    private fun tally(): String {
        // Marks a count as failed when its section did not load.
        fun failed(value: Boolean, text: String) = if (value) "$text ناموفق" else text

        val movies = failed(state.movieFailed, "${ui.fa(state.movieTotal)} فیلم")
        val series = failed(state.seriesFailed, "${ui.fa(state.seriesTotal)} سریال")
        val artists = failed(
            state.artistFailed,
            "${ui.fa(state.artists.size)}${if (state.artistsContinue) "+" else ""} هنرمند",
        )
        return "${ui.fa(state.collectionTotal)} کالکشن   •   $movies   •   $series   •   $artists"
    }

    internal fun render(focusFirst: Boolean) {
        // A focus key saved when an item was opened takes priority. Otherwise "first" is used only
        // when focusFirst is set.
        pendingFocus = state.focusKey ?: if (focusFirst) "first" else null
        summary.text = tally()
        results.removeAllViews()
        val failures = listOfNotNull(
            "فیلم‌ها".takeIf { state.movieFailed },
            "سریال‌ها".takeIf { state.seriesFailed },
            "هنرمندان".takeIf { state.artistFailed },
        )
        // SiteSearch.headings decides which sections appear and in what order from the list sizes.
        // Sections with no items are expected to be left out.
        val sections = SiteSearch.headings(
            state.movies.size,
            state.series.size,
            state.artists.size,
            state.collections.size,
        )
        // Replace the previous notice instead of accumulating alerts across retries.
        status.removeAllViews()
        // Collections have no failure flag, so the full failure screen appears only when movies,
        // series and artists all failed.
        if (failures.size == 3) {
            failed()
            return
        }
        // Nothing found and nothing failed means a genuine empty result for the query, shown in
        // place of any sections.
        if (sections.isEmpty() && failures.isEmpty()) {
            status.visibility = View.VISIBLE
            status.addView(
                ui.text(
                    "نتیجه‌ای برای «${state.query}» پیدا نشد",
                    19f,
                    bold = true,
                ),
            )
            status.addView(
                ui.text(
                    "نام دیگری را در فیلم‌ها، سریال‌ها، کالکشن‌ها یا هنرمندان جستجو کنید.",
                    13f,
                    ui.muted,
                ),
                ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(10) },
            )
            return
        }

        // Partial failure keeps the loaded sections and adds a one-line notice naming the failed
        // categories, with a retry that resubmits the same query.
        if (failures.isNotEmpty()) {
            status.visibility = View.VISIBLE
            status.addView(
                ui.row().apply {
                    addView(
                        ui.text(
                            "جستجوی ${failures.joinToString("، ")} انجام نشد",
                            13f,
                            ui.muted,
                        ),
                        ui.lp(0, WRAP_CONTENT).apply { weight = 1f },
                    )
                    addView(
                        ui.action("تلاش دوباره", "grid", primary = true) { submit(state.query) },
                        ui.lp(156, 34),
                    )
                },
                ui.lp(MATCH_PARENT, WRAP_CONTENT),
            )
        } else {
            status.visibility = View.GONE
        }

        // Each heading gets a "more" action only when its category has more results than shown.
        // Every action clears focusKey before handing the state to its callback.
        sections.forEach { heading ->
            when (heading) {
                "movies" -> {
                    section(
                        "فیلم‌ها",
                        "${ui.fa(state.movieTotal)} نتیجه",
                        if (SiteSearch.catalogContinues(
                                state.movieTotal,
                                state.movies.size,
                            )
                        ) {
                            {
                                state.focusKey = null
                                onMovies(state)
                            }
                        } else null,
                    )
                    works(state.movies)
                }
                "series" -> {
                    section(
                        "سریال‌ها",
                        "${ui.fa(state.seriesTotal)} نتیجه",
                        if (SiteSearch.catalogContinues(
                                state.seriesTotal,
                                state.series.size,
                            )
                        ) {
                            {
                                state.focusKey = null
                                onSeries(state)
                            }
                        } else null,
                    )
                    works(state.series)
                }
                "artists" -> {
                    section(
                        "هنرمندان",
                        "${ui.fa(state.artists.size)}${if (state.artistsContinue) "+" else ""} نفر",
                        if (SiteSearch.artistsContinue(
                                state.artists.size,
                                state.artistsContinue,
                            )
                        ) {
                            {
                                state.focusKey = null
                                onArtists(state)
                            }
                        } else null,
                    )
                    people(state.artists)
                }
                "collections" -> {
                    section(
                        "کالکشن‌ها",
                        "${ui.fa(state.collectionTotal)} نتیجه",
                        if (state.collectionTotal > state.collections.size) {
                            {
                                state.focusKey = null
                                onCollections(state)
                            }
                        } else null,
                    )
                    collections(state.collections)
                }
            }
        }
    }

    private fun section(title: String, detail: String, action: (() -> Unit)?) {
        results.addView(ui.heading(title, detail, action))
    }

    // Keys take the form "type:id". Missing fields become empty strings, so items lacking both
    // collide on the same key.
    private fun itemKey(item: JSONObject) = "${item.optString("type")}:${item.optString("id")}"

    // Each card registers itself as it is built. The first view matching "first" or the saved key
    // takes focus, and pendingFocus is cleared so later views do not also request it.
    private fun watch(key: String, view: View) {
        if (pendingFocus == "first" || pendingFocus == key) {
            pendingFocus = null
            view.post { view.requestFocus() }
        }
    }

    // Movie and series cards show only what SiteSearch.preview returns. Opening a card saves its
    // key so a later render can refocus it.
    private fun works(items: List<JSONObject>) {
        results.addView(
            ui.row().apply {
                setPadding(ui.dp(34), ui.dp(7), ui.dp(34), ui.dp(12))
                clipChildren = false
                clipToPadding = false
                SiteSearch.preview(items).forEach { item ->
                    val card = ui.card(item, locked = item.optBoolean("locked"), onOpen = { selected ->
                        state.focusKey = itemKey(selected)
                        onOpen(selected, state)
                    })
                    // Card width and margin go through ui.lp with a third argument. Unclipped rows
                    // let focused cards grow past their bounds.
                    addView(card, ui.lp(146, WRAP_CONTENT, 6))
                    watch(itemKey(item), card)
                }
            }.let {
                HorizontalScrollView(activity).apply {
                    isHorizontalScrollBarEnabled = false
                    isFocusable = false
                    clipChildren = false
                    clipToPadding = false
                    addView(it)
                }
            },
        )
    }

    // Unlike works and people, collections are not passed through SiteSearch.preview, so every
    // loaded collection gets a card.
    private fun collections(items: List<JSONObject>) {
        results.addView(
            ui.row().apply {
                setPadding(ui.dp(34), ui.dp(7), ui.dp(34), ui.dp(12))
                clipChildren = false
                clipToPadding = false
                items.forEach { item ->
                    val card = homeCollectionCard(activity, item) { selected ->
                        state.focusKey = itemKey(selected)
                        onOpen(selected, state)
                    }
                    addView(card, ui.lp(300, WRAP_CONTENT, 6))
                    watch(itemKey(item), card)
                }
            }.let {
                HorizontalScrollView(activity).apply {
                    isHorizontalScrollBarEnabled = false
                    isFocusable = false
                    clipChildren = false
                    clipToPadding = false
                    addView(it)
                }
            },
        )
    }

    // Artist tiles are built inline. Each tile is one focusable, clickable column, so the D-pad
    // lands on the tile itself rather than its parts.
    private fun people(items: List<JSONObject>) {
        results.addView(
            ui.row().apply {
                setPadding(ui.dp(34), ui.dp(7), ui.dp(34), ui.dp(12))
                clipChildren = false
                clipToPadding = false
                SiteSearch.preview(items).forEach { person ->
                    val item = ui.column().apply {
                        gravity = Gravity.CENTER
                        background = ui.shape(ui.panel, ui.border)
                        setPadding(ui.dp(9), ui.dp(12), ui.dp(9), ui.dp(10))
                        isFocusable = true
                        isFocusableInTouchMode = true
                        isClickable = true
                        contentDescription = "آثار ${person.optString("name")}"

                        addView(
                            ui.portrait(
                                person.optString("name"),
                                person.optString("image"),
                            ),
                            ui.lp(90, 90),
                        )
                        addView(
                            ui.text(person.optString("name"), 12f, bold = true).apply {
                                gravity = Gravity.CENTER
                                maxLines = 2
                                ellipsize = TextUtils.TruncateAt.END
                            },
                            ui.lp(MATCH_PARENT, 44).apply {
                                topMargin = ui.dp(8)
                            },
                        )
                        addView(
                            ui.text(
                                person.optString("role").ifBlank { "بیوگرافی و آثار" },
                                10f,
                                ui.muted,
                            ).apply {
                                gravity = Gravity.CENTER
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                            },
                        )
                        // Focus swaps the border to the accent colour and scales the tile slightly
                        // over 140 ms. Losing focus reverses both.
                        setOnFocusChangeListener { _, focused ->
                            background = ui.shape(ui.panel, if (focused) ui.accent else ui.border)
                            animate()
                                .scaleX(if (focused) 1.035f else 1f)
                                .scaleY(if (focused) 1.035f else 1f)
                                .setDuration(140)
                                .start()
                        }
                        setOnClickListener {
                            // Artist focus keys use the "cast:" prefix instead of itemKey. This
                            // prefix must match the key passed to watch below so the tile is
                            // refocused on return.
                            state.focusKey = "cast:${person.optString("id")}"
                            onArtist(person, state)
                        }
                    }
                    addView(
                        item,
                        ui.lp(
                            137,
                            182,
                            6,
                        ),
                    )
                    watch("cast:${person.optString("id")}", item)
                }
            }.let { row ->
                HorizontalScrollView(activity).apply {
                    isHorizontalScrollBarEnabled = false
                    isFocusable = false
                    clipChildren = false
                    clipToPadding = false
                    addView(row)
                }
            },
        )
    }

}
