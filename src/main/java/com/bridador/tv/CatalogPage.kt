/*
 * Builds and runs a right-to-left catalog screen: a heading row, a search box, a horizontally
 * scrolling strip of filter buttons, a summary line, a status area, a paged card grid and a
 * loading footer. All lasting state lives in the shared CatalogState (filters, loaded session,
 * first visible position, focused item), so show() can rebuild the page from it. Every filter
 * change goes through apply(), which stores the new filters, resets scroll and focus, redraws the
 * filter strip and starts a fresh fetch. Scrolling and card focus lead to loadIfNearEnd(), which
 * asks fetch() to append the next page. fetch() keeps at most one request job, and render()
 * redraws the page from a session.
 */
package com.bridador.tv

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Rect
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * One screen of titles of one kind, shown either as a plain browse page or, when categoryId is
 * set, as a category page that drops the genre and views options. show() must run first, because
 * the other methods use the lateinit views it assigns.
 */
internal class CatalogPage(
    internal val activity: Activity, private val scope: CoroutineScope, internal val repository: CatalogRepository,
    internal val kind: String, private val onNav: (String) -> Unit, internal val onOpen: (JSONObject, CatalogState) -> Unit,
    val state: CatalogState = CatalogState(), internal val initialGenre: String? = null,
    private val navKey: String = kind, private val browseTitle: String? = null,
    internal val categoryId: String? = null, private val onBack: (() -> Unit)? = null
) {
    internal val ui = TvUi(activity)
    /**
     * Any kind other than "movies" or "series", including "genre", gets the generic noun.
     */
    internal val noun = if (kind == "movies") "فیلم" else if (kind == "series") "سریال" else "عنوان"
    private lateinit var heading: TextView
    internal lateinit var count: TextView
    private lateinit var query: EditText
    private lateinit var filters: LinearLayout
    internal lateinit var summary: TextView
    internal lateinit var status: LinearLayout
    internal lateinit var grid: RecyclerView
    internal lateinit var manager: GridLayoutManager
    internal lateinit var footer: LinearLayout
    private val adapter = Cards()
    private var request: Job? = null
    /**
     * Key of the card to refocus once it is bound. It starts from the saved state and is cleared
     * after one match or by apply().
     */
    private var pendingFocus: String? = state.focusId
    /**
     * findFirstVisibleItemPosition gives -1 when nothing is laid out, so the result is clamped to
     * 0. If show() never ran, 0 is stored. The running request is cancelled so it cannot outlive
     * the page.
     */
    fun dispose() { state.firstVisible = if (::manager.isInitialized) manager.findFirstVisibleItemPosition().coerceAtLeast(0) else 0; request?.cancel() }

    fun show() {
        val page = ui.column().apply { layoutDirection = View.LAYOUT_DIRECTION_RTL; setBackgroundColor(ui.ink) }
        page.addView(ui.row().apply {
            setPadding(ui.dp(40), ui.dp(14), ui.dp(40), ui.dp(9))
            heading = ui.text(pageTitle(), 26f, bold = true).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            }
            addView(heading, ui.lp(0, -2).apply { weight = 1f })
            count = ui.text("در حال دریافت…", 12f, ui.muted)
            addView(count)
            // The back button appears only when both a category and a back handler are given.
            if (categoryId != null && onBack != null) addView(ui.action("بازگشت", "back") { onBack() }.apply {
                tag = "category-back"
                contentDescription = "بازگشت به صفحهٔ قبل"
            }, ui.lp(112, 34).apply { marginStart = ui.dp(16) })
        }, ui.lp(-1, 57))

        page.addView(ui.row().apply {
            setPadding(ui.dp(40), 0, ui.dp(40), 0)
            query = EditText(activity).apply {
                setText(state.filters.search)
                hint = if (kind == "genre") "جستجوی نام فیلم یا سریال…" else "جستجوی نام $noun…"
                textSize = 13f; typeface = ui.regular; isSingleLine = true
                setTextColor(ui.foreground); setHintTextColor(ui.muted)
                background = ui.shape(ui.panel, ui.border, 8); setPadding(ui.dp(14), 0, ui.dp(14), 0)
                imeOptions = EditorInfo.IME_ACTION_SEARCH
                // Search, Done, Go or a hardware Enter key-down all apply the trimmed text as the
                // search. Returning true consumes the event; anything else returns false and is
                // left to the default handling.
                setOnEditorActionListener { _, action, event ->
                    if (action in listOf(EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_GO) ||
                        event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
                    ) { apply(state.filters.copy(search = text.toString().trim())); true } else false
                }
                // The soft keyboard is hidden as soon as the box loses focus.
                onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    if (!hasFocus) {
                        val keyboard = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
                        keyboard?.hideSoftInputFromWindow(windowToken, 0)
                    }
                }
            }
            addView(query, ui.lp(0, 38).apply { weight = 1f; marginEnd = ui.dp(8) })
            addView(ui.action("جستجو", "search", true) { apply(state.filters.copy(search = query.text.toString().trim())) }, ui.lp(114, 38))
        }, ui.lp(-1, 42))

        filters = ui.row().apply { setPadding(ui.dp(34), ui.dp(5), ui.dp(34), ui.dp(5)) }
        page.addView(HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false; addView(filters) }, ui.lp(-1, 47))
        // This runs after query exists, because the clear-filters button it may add writes to
        // query.
        drawFilters()

        summary = ui.text("", 11f, ui.muted).apply { setPadding(ui.dp(40), ui.dp(3), ui.dp(40), ui.dp(4)) }
        page.addView(summary, ui.lp(-1, 25))

        status = ui.column().apply { gravity = Gravity.CENTER; setPadding(ui.dp(40), ui.dp(20), ui.dp(40), ui.dp(20)); visibility = View.GONE }
        page.addView(status, ui.lp(-1, -2))

        // Wide screens (in dp, minus the navigation rail) get an extra column.
        val span = (activity.resources.displayMetrics.run { widthPixels / density } - 64).let { if (it >= 850f) 6 else 5 }
        // Example: 1280 px at density 1.5 is about 853 dp, minus 64 gives about 789, so 5 columns.
        // 1920 px at density 1.0 gives 1856, so 6 columns.
        manager = GridLayoutManager(activity, span)
        grid = RecyclerView(activity).apply {
            id = View.generateViewId()
            // Stable ids come from the Cards adapter. The item animator is turned off so appended
            // or redrawn cards are not animated.
            layoutManager = manager; adapter = this@CatalogPage.adapter; itemAnimator = null; clipToPadding = true; clipChildren = true
            setPadding(ui.dp(34), ui.dp(5), ui.dp(34), ui.dp(18))
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    outRect.set(ui.dp(5), ui.dp(6), ui.dp(5), ui.dp(8))
                }
            })
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Only vertical movement triggers the end-of-list check.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) { if (dy != 0) loadIfNearEnd() }
            })
        }
        page.addView(grid, ui.lp(-1, 0).apply { weight = 1f })

        footer = ui.row().apply {
            setPadding(ui.dp(40), ui.dp(5), ui.dp(40), ui.dp(10)); gravity = Gravity.CENTER_VERTICAL; visibility = View.GONE
        }
        page.addView(footer, ui.lp(-1, 49))
        // The page is placed inside the navigation shell, with navKey marking which destination is
        // current.
        activity.setContentView(TvNavigationShell(activity, page, navKey, onNav))

        // When the state already holds a session, it is redrawn without a network call and the
        // saved scroll position is restored. The end check is posted because the grid has no
        // height until layout. Otherwise a full fetch starts.
        state.session?.let {
            render(it); manager.scrollToPosition(state.firstVisible)
            grid.post { loadIfNearEnd() }
        } ?: fetch(append = false)
    }

    /**
     * Order of precedence: a category page uses browseTitle or a fixed title; movies and series
     * have fixed titles. Other kinds use the name of the session genre matching the filter.
     * Failing that, browseTitle is used when only a country is set; then the generic title when no
     * genre is set and a session exists; last, initialGenre or the generic title.
     */
    private fun pageTitle(): String = categoryId?.let {
        browseTitle?.takeIf { it.isNotBlank() } ?: "آثار این دسته"
    } ?: when {
        kind == "movies" -> "دنیای فیلم‌ها"; kind == "series" -> "دنیای سریال‌ها"
        else -> state.session?.genres?.firstOrNull { it.id == state.filters.genre }?.name?.trim()?.takeIf { it.isNotEmpty() } ?: when {
            !browseTitle.isNullOrBlank() && state.filters.country.isNotBlank() && state.filters.genre.isBlank() -> browseTitle
            state.filters.genre.isBlank() && state.session != null -> "فیلم‌ها و سریال‌ها"
            else -> initialGenre?.takeIf { it.isNotBlank() } ?: "فیلم‌ها و سریال‌ها"
        }
    }

    /**
     * Key of the form type:id, used to match cards across lists and for refocusing.
     */
    internal fun itemKey(item: JSONObject) = "${item.optString("type")}:${item.optString("id")}"

    internal fun apply(filters: CatalogFilters) {
        // Any filter change returns the grid to the top and drops the remembered focus.
        state.filters = filters; state.firstVisible = 0; state.focusId = null; pendingFocus = null
        // heading is guarded because it is assigned only inside show().
        if (::heading.isInitialized) heading.text = pageTitle()
        drawFilters(); fetch(false)
        val keyboard = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
        keyboard?.hideSoftInputFromWindow(query.windowToken, 0)
    }

    private fun drawFilters() {
        filters.removeAllViews(); val current = state.filters; val session = state.session
        // The series-only latest-episode sort is added only for series. The views sort is left out
        // on category pages.
        val sorts = mutableListOf("newest" to "تازه‌ترین").apply {
            if (kind == "series") add("latest_episode" to "به‌روزترین")
            add("rating" to "بالاترین امتیاز IMDb"); if (categoryId == null) add("views" to "پربازدیدترین")
        }
        // The button shows a shorter rating label than the dialog. An unknown sort shows the
        // default label, and indexOfFirst then gives -1, so no item is checked in the dialog.
        val sort = if (current.sort == "rating") "بالاترین امتیاز" else sorts.firstOrNull { it.first == current.sort }?.second ?: "تازه‌ترین"
        filter("ترتیب: $sort") {
            AlertDialog.Builder(activity).setTitle("ترتیب نمایش")
                .setSingleChoiceItems(sorts.map { it.second }.toTypedArray(), sorts.indexOfFirst { it.first == current.sort }) { dialog, index ->
                    dialog.dismiss(); apply(current.copy(sort = sorts[index].first))
                }.setNegativeButton("بستن", null).show()
        }
        // The genre choice is offered only outside category pages.
        if (categoryId == null) filter(session?.genres?.firstOrNull { it.id == current.genre }?.name ?: "همه ژانرها", current.genre.isNotBlank()) {
            choose("انتخاب ژانر", session?.genres ?: emptyList(), current.genre) { apply(current.copy(genre = it)) }
        }
        filter(session?.countries?.firstOrNull { it.id == current.country }?.name ?: "همه کشورها", current.country.isNotBlank()) {
            choose("کشور سازنده", session?.countries ?: emptyList(), current.country) { apply(current.copy(country = it)) }
        }
        val ratingLabel = if (current.minRating > 0) "IMDb ${ui.fa(current.minRating)}+" else "امتیاز IMDb"
        filter(ratingLabel, current.minRating > 0) {
            // A minRating that is not in this list gives index -1, so no item is checked.
            val ratings = listOf(0, 6, 7, 8, 9)
            AlertDialog.Builder(activity).setTitle("حداقل امتیاز IMDb")
                .setSingleChoiceItems(ratings.map { if (it == 0) "همه امتیازها" else "${ui.fa(it)} به بالا" }.toTypedArray(), ratings.indexOf(current.minRating)) { dialog, index ->
                    dialog.dismiss(); apply(current.copy(minRating = ratings[index]))
                }.setNegativeButton("بستن", null).show()
        }
        // An open end of the year range is shown as an ellipsis, for example from 2000 with no
        // upper bound.
        val yearsLabel = if (current.yearFrom == null && current.yearTo == null) "سال ساخت"
            else "سال ${ui.fa(current.yearFrom ?: "…")} — ${ui.fa(current.yearTo ?: "…")}"
        filter(yearsLabel, current.yearFrom != null || current.yearTo != null) { years() }
        // These two buttons flip the current flag and refetch.
        filter("دوبله فارسی", current.dubbed) { apply(current.copy(dubbed = !current.dubbed)) }
        filter("زیرنویس فارسی", current.subtitle) { apply(current.copy(subtitle = !current.subtitle)) }
        // Shown when any filter is active or the sort differs from newest. The search text is
        // cleared by hand because apply() does not touch the text box.
        if (current.activeCount > 0 || current.sort != "newest") filter("پاک کردن فیلترها", true) { query.setText(""); apply(CatalogFilters()) }
    }

    /**
     * Adds one button to the strip. Active buttons get the accent text and a translucent accent
     * background.
     */
    private fun filter(label: String, active: Boolean = false, action: () -> Unit) {
        filters.addView(ui.action(label, if (active) "filter" else null) { action() }.apply {
            if (active) { setTextColor(ui.accent); background = ui.shape(0x28FF6B35, 0x70FF6B35, 7) }
        }, ui.lp(-2, 32, 4))
    }

    private fun choose(title: String, options: List<CatalogOption>, selected: String, onSelect: (String) -> Unit) {
        // The option lists come from the loaded session, so before the first load only a toast is
        // shown.
        if (options.isEmpty()) return Toast.makeText(activity, "ابتدا منتظر دریافت فهرست بمانید", Toast.LENGTH_SHORT).show()
        // An "all" entry with an empty id is put first. Choosing it clears the filter, and an
        // empty selection checks it.
        val choices = listOf(CatalogOption("", "همه")) + options
        AlertDialog.Builder(activity).setTitle(title)
            .setSingleChoiceItems(choices.map { it.name }.toTypedArray(), choices.indexOfFirst { it.id == selected }) { dialog, index ->
                dialog.dismiss(); onSelect(choices[index].id)
            }.setNegativeButton("بستن", null).show()
    }

    private fun years() {
        val dialogView = ui.row().apply {
            layoutDirection = View.LAYOUT_DIRECTION_RTL; setPadding(ui.dp(24), ui.dp(12), ui.dp(24), ui.dp(12))
        }
        // Numeric single-line box, prefilled with the current bound or left empty.
        fun yearInput(label: String, value: Int?) = EditText(activity).apply {
            hint = label; inputType = InputType.TYPE_CLASS_NUMBER; setText(value?.toString().orEmpty()); textSize = 16f; isSingleLine = true
        }
        val fromInput = yearInput("از سال", state.filters.yearFrom)
        val toInput = yearInput("تا سال", state.filters.yearTo)
        dialogView.addView(fromInput, ui.lp(0, 48).apply { weight = 1f; marginEnd = ui.dp(12) })
        dialogView.addView(toInput, ui.lp(0, 48).apply { weight = 1f })
        // The neutral button clears both bounds at once.
        val dialog = AlertDialog.Builder(activity).setTitle("بازه سال ساخت").setView(dialogView)
            .setPositiveButton("اعمال", null)
            .setNeutralButton("همه سال‌ها") { _, _ -> apply(state.filters.copy(yearFrom = null, yearTo = null)) }
            .setNegativeButton("بستن", null).create()
        // The positive button is rewired so an invalid range keeps the dialog open.
        dialog.setOnShowListener {
            // Blank or unparsable input becomes null, meaning that end is open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val from = fromInput.text.toString().trim().takeIf(String::isNotBlank)?.toIntOrNull()
                val to = toInput.text.toString().trim().takeIf(String::isNotBlank)?.toIntOrNull()
                // Each given bound must lie in 1880..2100, and from may not exceed to. For
                // example, 2020 to 1999 is rejected, while an empty from with 2005 as to is
                // accepted.
                if ((from != null && from !in 1880..2100) || (to != null && to !in 1880..2100) ||
                    (from != null && to != null && from > to)
                ) { fromInput.error = "بازه سال معتبر وارد کنید"; return@setOnClickListener }
                dialog.dismiss(); apply(state.filters.copy(yearFrom = from, yearTo = to))
            }
        }
        dialog.show()
    }

    // Loads the next page once the last row is on screen and its bottom is close to the grid's edge.
    internal fun loadIfNearEnd() {
        val current = state.session ?: return
        // The check does nothing when there are no more pages, a request is running, the grid has
        // no height yet, or there are no items.
        if (!current.hasMore || request?.isActive == true || !::grid.isInitialized || grid.height == 0 || adapter.itemCount == 0) return
        var lastVisible = -1; var lowestBottom = 0
        // Finds the attached child with the highest adapter position and records its bottom edge.
        for (index in 0 until grid.childCount) {
            val child = grid.getChildAt(index); val position = manager.getPosition(child)
            if (position >= lastVisible) { lastVisible = position; lowestBottom = child.bottom }
        }
        // True when that child is within the last row. For example, with 43 items and 5 columns,
        // positions 38 to 42 count.
        val nearLast = lastVisible >= adapter.itemCount - manager.spanCount
        // The child's bottom must be no more than 24 dp below the grid's content edge.
        val visiblyNearEnd = lowestBottom <= grid.height - grid.paddingBottom + ui.dp(24)
        if (nearLast && visiblyNearEnd) fetch(append = true)
    }

    internal fun fetch(append: Boolean) {
        // Appends are dropped while a request runs or when no more pages exist. A full fetch
        // always cancels the previous job and starts again.
        if (append && (request?.isActive == true || state.session?.hasMore != true)) return
        request?.cancel()
        // The session is captured before launching.
        val current = state.session
        // An append keeps the grid and shows a spinner in the footer. A full fetch hides the grid
        // with INVISIBLE, so it keeps its layout space, and shows a spinner in the status area
        // instead.
        if (append) {
            footer.removeAllViews(); footer.visibility = View.VISIBLE
            footer.addView(ProgressBar(activity), ui.lp(24, 24))
            footer.addView(ui.text("دریافت $noun‌های بیشتر…", 12f, ui.muted), ui.lp(-2, -2).apply { marginStart = ui.dp(12) })
        } else {
            footer.visibility = View.GONE
            status.visibility = View.VISIBLE; status.removeAllViews(); grid.visibility = View.INVISIBLE
            count.text = "در حال دریافت…"
            status.addView(ProgressBar(activity), ui.lp(32, 32))
            status.addView(ui.text("در حال دریافت فهرست…", 13f, ui.muted), ui.lp(-2, -2).apply { topMargin = ui.dp(12) })
        }
        // The job is kept so later fetches and dispose() can cancel it.
        request = scope.launch { fetchCatalog(this@CatalogPage, append, current) }
    }

    /**
     * Redraws the counts, the summary, the cards, the filter strip and the empty-result panel from
     * the given session.
     */
    internal fun render(session: CatalogSession) {
        grid.visibility = View.VISIBLE
        heading.text = pageTitle()
        count.text = "${ui.fa(session.total)} $noun برای تماشا"
        val visible = "${ui.fa(session.items.size)} از ${ui.fa(session.total)}"
        summary.text = if (state.filters.activeCount > 0) "${ui.fa(state.filters.activeCount)} فیلتر فعال  •  $visible" else "تازه‌ها و انتخاب‌های شما  •  $visible"
        adapter.submit(session.items)
        drawFilters(); footer.visibility = View.GONE; footer.removeAllViews()
        // The status area is cleared each time and reused only for the no-results message.
        status.visibility = if (session.items.isEmpty()) View.VISIBLE else View.GONE; status.removeAllViews()
        if (session.items.isEmpty()) {
            status.addView(ui.text("نتیجه‌ای پیدا نشد", 22f, bold = true))
            status.addView(ui.text("نام دیگری جستجو کنید یا فیلترها را تغییر دهید.", 13f, ui.muted),
                ui.lp(-1, -2).apply { topMargin = ui.dp(10) })
            status.addView(ui.action("پاک کردن فیلترها", "filter") { query.setText(""); apply(CatalogFilters()) },
                ui.lp(190, 40).apply { topMargin = ui.dp(20) })
        }
    }

    /**
     * Grid adapter over the session's JSON items with stable ids. Each bind builds a fresh card
     * inside a reusable frame.
     */
    private inner class Cards : RecyclerView.Adapter<Cards.Holder>() {
        private var items: List<JSONObject> = emptyList()
        init { setHasStableIds(true) }
        override fun getItemCount() = items.size
        // Series are tagged in the upper 32 bits so a movie and a series with the same id stay distinct.
        override fun getItemId(position: Int): Long {
            val item = items[position]; val rawId = item.optString("id").toLongOrNull()
            val isSeries = if (item.optString("type").lowercase() in listOf("series", "serie")) 1L else 0L
            // For example, series id 42 gives 42 or (1 shl 32) = 4294967338, while movie id 42
            // stays 42. A non-numeric id falls back to its position.
            return if (rawId != null) rawId or (isSeries shl 32) else position.toLong()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(FrameLayout(activity).apply {
            // Each cell is 267 dp tall. Clipping is off so the card may draw past the frame's
            // bounds.
            layoutParams = RecyclerView.LayoutParams(-1, ui.dp(267)); clipChildren = false; clipToPadding = false
        })

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // The old card is removed and a new one is built on every bind. Its focus and click
            // listeners point back to this page.
            val item = items[position]; holder.frame.removeAllViews()
            val card = ui.card(item, onFocus = CardNearEndListener(this@CatalogPage), onOpen = CardClickListener(this@CatalogPage))
            holder.frame.addView(card, FrameLayout.LayoutParams(-1, -1))
            // Focus is requested in a post so it runs after layout. Clearing pendingFocus first
            // makes it happen only once.
            if (itemKey(item) == pendingFocus) { pendingFocus = null; card.post { card.requestFocus() } }
        }

        // A pure append keeps the existing cards in place; anything else redraws the grid.
        fun submit(next: List<JSONObject>) {
            // For example, old has 20 items and next has 40 whose first 20 keys match, so 20 rows
            // are inserted at position 20. A same-size or reordered list takes the full redraw.
            val old = items; val appended = next.size > old.size && old.indices.all { index ->
                itemKey(next[index]) == itemKey(old[index])
            }
            items = next
            if (appended) notifyItemRangeInserted(old.size, next.size - old.size) else notifyDataSetChanged()
        }

        inner class Holder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)
    }

}
