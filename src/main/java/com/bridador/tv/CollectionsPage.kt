/*
 * Shows a TV screen of collections: it loads them from `api`, then filters and sorts them locally
 * with `CollectionDirectory.select` and shows them in a two-column grid. The grid puts a hero at
 * position 0 and a header at 1. The cards follow, so card i sits at adapter position i + 2. Search
 * text, sort key, the last opened item id and the scroll position live in the shared
 * `CollectionsState`. That lets `show()` rebuild the page and restore where the user was. `show()`
 * must run first because it creates the views. `dispose()` saves the scroll position and cancels
 * pending work.
 */
package com.bridador.tv

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.net.URLEncoder
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * `searchTerm` is fixed for the page's lifetime and is sent to the server. `state.search` is the
 * local filter the user types. `token` is read on every fetch.
 */
class CollectionsPage(
    private val activity: ComponentActivity,
    private val scope: CoroutineScope,
    private val api: Api,
    private val token: () -> String?,
    private val state: CollectionsState,
    private val onBack: () -> Unit,
    private val onNav: (String) -> Unit,
    private val onOpen: (JSONObject) -> Unit,
    private val searchTerm: String? = null,
) {
    class Holder(view: View): RecyclerView.ViewHolder(view)

    private val ui = TvUi(activity)
    /**
     * Accent colour chosen by palette lightness. It is used for the focused query border, the hero
     * and the header subtitle.
     */
    private val teal = if (ui.palette.light) 0xFF007A79.toInt() else 0xFF4DD8D0.toInt()
    private val status = ui.column()
    private lateinit var count: TextView
    private lateinit var query: EditText
    private lateinit var sortButton: Button
    private var sortDialog: AlertDialog? = null
    private lateinit var grid: RecyclerView
    private lateinit var manager: GridLayoutManager
    /**
     * Result of the last `render`. The adapter reads it directly, so it must be reassigned before
     * `notifyDataSetChanged`.
     */
    private var visible = listOf<JSONObject>()
    /**
     * `job` is the network fetch. `searchJob` is the debounced local search started by typing.
     */
    private var job: Job?= null
    private var searchJob: Job? = null
    /**
     * Checked by posted callbacks and `applySearch`, so work that lands after `dispose` does not
     * touch views or steal focus.
     */
    private var disposed = false
    /**
     * Key/label pairs. The key is stored in `state.sort` and passed to the selector. The first
     * entry is the fallback when the stored key matches none.
     */
    private val sorts = listOf("newest" to "جدیدترین کالکشن\u200Cها", "count" to "بیشترین تعداد آثار", "name" to "نام کالکشن")

    fun show() {
        val page = ui.column().apply { layoutDirection = View.LAYOUT_DIRECTION_RTL; setBackgroundColor(ui.ink) }
        page.addView(ui.row().apply {
            setPadding(ui.dp(32), ui.dp(14), ui.dp(32), ui.dp(10))
            addView(ui.text(if (searchTerm == null) "نمایش  /  جهان کالکشن\u200Cها" else "کالکشن\u200Cهای «$searchTerm»", 18f, bold = true), ui.lp(0, -2).apply { weight = 1f })
            count = ui.text("در حال دریافت…", 11f, color = ui.muted)
            addView(count, ui.lp(-2, -2).apply { marginEnd = ui.dp(18) })
            addView(ui.action("بازگشت", "back") { onBack() }, ui.lp(100, 34))
        }, ui.lp(-1, 58))
        page.addView(ui.action("لیست\u200Cهای کاربران · فیلم و سریال از نگاه تماشاگرها", "lists") { onNav("user-lists") }.apply { tag = "collections-user-lists" }, ui.lp(-1, 38).apply { marginStart = ui.dp(32); marginEnd = ui.dp(32); bottomMargin = ui.dp(10) })
        page.addView(ui.row().apply {
            background = ui.shape(ui.panel, ui.border, 13)
            setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8))
            query = EditText(activity).apply {
                id = View.generateViewId()
                // The text is restored before the watcher is attached. Otherwise it would fire and
                // wipe the saved focus id and scroll position.
                setText(state.search); hint = "اسم کالکشن محبوبت را پیدا کن…"
                contentDescription = "جستجوی کالکشن به فارسی یا انگلیسی"; textSize = 12f; typeface = ui.regular
                setSingleLine(true)
                filters = arrayOf(InputFilter.LengthFilter(100)); setTextColor(ui.foreground); setHintTextColor(ui.muted)
                background = ui.shape(ui.ink, ui.border, 8); setPadding(ui.dp(12), 0, ui.dp(12), 0); imeOptions = EditorInfo.IME_ACTION_SEARCH
                // Losing focus also hides the soft keyboard, so D-pad navigation away leaves no
                // keyboard over the grid.
                setOnFocusChangeListener { _, focused -> background = ui.shape(ui.ink, if (focused) teal else ui.border, 8); if (!focused) hideKeyboard() }
                // Accepts search, done or go actions, or a hardware Enter key-down. It cancels any
                // pending debounce so the search runs once, immediately. Returning true consumes
                // the event.
                setOnEditorActionListener { _, actionId, event -> if (actionId in listOf(EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_GO) || (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) { searchJob?.cancel(); applySearch(); hideKeyboard(); focusResults(); true } else false }
                addTextChangedListener(object: TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    // Every edit resets the focus target and saved scroll so the next render
                    // starts from the top. It also restarts a 300 ms debounce: typing three
                    // letters quickly cancels two jobs and renders once.
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { state.search = s.toString(); state.focusId = null; state.firstVisible = 0; state.offset = 0; searchJob?.cancel(); searchJob = scope.launch { delay(300); applySearch() } }
                    override fun afterTextChanged(s: Editable?) = Unit
                })
            }
            addView(query, ui.lp(0, 38).apply { weight = 1f; marginEnd = ui.dp(8) })
            addView(ui.action("جستجو", "search", true) { searchJob?.cancel(); applySearch(); hideKeyboard(); focusResults() }, ui.lp(100, 38).apply { marginEnd = ui.dp(8) })
            // `setText("")` triggers the watcher's debounce. That job is cancelled at once and the
            // search applied directly, so the list updates immediately.
            addView(ui.action("پاک کردن", "close") { query.setText(""); searchJob?.cancel(); applySearch(); query.requestFocus() }, ui.lp(112, 38).apply { marginEnd = ui.dp(8) })
            sortButton = ui.action(sortLabel(), "filter") { showSort() }
            addView(sortButton, ui.lp(191, 38))
        }, ui.lp(-1, 56).apply { setMargins(ui.dp(32), 0, ui.dp(32), ui.dp(6)) })
        status.gravity = Gravity.CENTER; page.addView(status, ui.lp(-1, -2))
        // Hero and section header span the full width; cards share two columns.
        manager = GridLayoutManager(activity, 2).apply { spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() { override fun getSpanSize(position: Int): Int = if (position < 2) 2 else 1 } }
        grid = RecyclerView(activity).apply {
            // Disabling the item animator avoids change animations on each full
            // `notifyDataSetChanged` refresh.
            id = View.generateViewId(); layoutManager = manager; adapter = Cards(); clipChildren = true; clipToPadding = true
            setPadding(ui.dp(24), 0, ui.dp(24), ui.dp(24)); itemAnimator = null
        }
        page.addView(grid, ui.lp(-1, 0).apply { weight = 1f })
        activity.setContentView(TvNavigationShell(activity, page, "home", onNav))
        // Items already in state mean a return to this page, so the page renders with restore
        // instead of fetching again.
        if (state.items != null) render(true) else fetch()
    }

    fun back() = onBack()

    /**
     * Safe to call before `show()`: the `isInitialized` check skips the scroll save when no grid
     * exists.
     */
    fun dispose() {
        disposed = true
        job?.cancel(); searchJob?.cancel(); sortDialog?.dismiss(); hideKeyboard()
        if (::manager.isInitialized) {
            // `findFirstVisibleItemPosition` returns -1 when nothing is shown, hence the clamp to
            // 0.
            state.firstVisible = manager.findFirstVisibleItemPosition().coerceAtLeast(0)
            // Stored relative to the grid's top padding so `scrollToPositionWithOffset` can put
            // the row back at the same spot. The value is negative when the row is partly scrolled
            // off.
            state.offset = manager.findViewByPosition(state.firstVisible)?.let { it.top - grid.paddingTop } ?: 0
        }
    }

    private fun hideKeyboard() {
        if (::query.isInitialized) (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(query.windowToken, 0)
    }

    /**
     * Unknown sort keys fall back to the first label, matching the dialog's clamped checked index.
     */
    private fun sortLabel() = sorts.firstOrNull { it.first == state.sort }?.second ?: sorts.first().second

    private fun showSort() {
        sortDialog = AlertDialog.Builder(activity).setTitle("مرتب\u200Cسازی کالکشن\u200Cها")
            .setSingleChoiceItems(sorts.map { it.second }.toTypedArray(), sorts.indexOfFirst { it.first == state.sort }.coerceAtLeast(0)) { dialog, index ->
                state.sort = sorts[index].first; state.focusId = null; state.firstVisible = 0; state.offset = 0; sortButton.text = sortLabel(); render(false); dialog.dismiss()
            }.setNegativeButton("بستن", null).create()
        // Focus returns to the sort button after the dialog closes. It is posted so the dismissal
        // finishes first, and skipped once disposed.
        sortDialog!!.setOnDismissListener { sortDialog = null; sortButton.post { if (!disposed) sortButton.requestFocus() } }
        sortDialog!!.show(); sortDialog!!.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
    }

    /**
     * Does nothing until items have loaded, so debounced typing before the fetch completes is
     * picked up by the fetch's own render.
     */
    internal fun applySearch() { if (!disposed && state.items != null) render(false) }

    internal fun fetch() {
        // A new fetch replaces any running one and shows a loading message in `status`.
        job?.cancel(); status.removeAllViews(); status.addView(ui.text("در حال کشف داستان\u200Cهای تازه…", 14f, color = ui.muted), ui.lp(-1, -2, 24))
        job = scope.launch {
            try {
                val response = api.get("collections?scope=all" + (searchTerm?.let { "&search=" + URLEncoder.encode(it, "UTF-8") } ?: ""), token())
                // `ensureActive` stops a cancelled job from rendering after its response arrives.
                val data = response.getJSONArray("data"); state.items = data.objects(); ensureActive(); render(true)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                status.removeAllViews(); count.text = "دریافت انجام نشد"
                status.addView(ui.action("دریافت کالکشن\u200Cها ناموفق بود؛ تلاش دوباره", "grid") { fetch() }, ui.lp(-2, 44, 16))
            }
        }
    }

    private fun render(restore: Boolean) {
        // `visible` is recomputed from the full item list each time, so search and sort never
        // narrow the source.
        status.removeAllViews(); val source = state.items ?: emptyList(); visible = CollectionDirectory.select(source, state.search, state.sort)
        // A blank search shows a total; otherwise it shows "N of M", e.g. 3 results from 40 items.
        count.text = if (state.search.isBlank()) "${ui.fa(visible.size)} کالکشن برای کشف کردن" else "${ui.fa(visible.size)} نتیجه از ${ui.fa(state.items?.size ?: 0)} کالکشن"
        grid.adapter?.notifyDataSetChanged()
        if (visible.isEmpty()) {
            status.addView(ui.text(if (state.search.isBlank()) "داستان\u200Cهای تازه در راه\u200Cاند" else "کالکشنی با این نام پیدا نشد", 20f, bold = true), ui.lp(-2, -2, 18))
            status.addView(ui.text("نام فارسی یا انگلیسی دیگری را امتحان کن.", 12f, color = ui.muted), ui.lp(-2, -2, 6))
            if (state.search.isNotBlank()) status.addView(ui.action("نمایش همه کالکشن\u200Cها", "grid") { query.setText(""); searchJob?.cancel(); applySearch(); query.requestFocus() }, ui.lp(210, 40, 12))
        }
        val focusIndex = visible.indexOfFirst { it.optString("id") == state.focusId }
        // With restore, the saved first row is clamped to the last position: a saved 15 with 10
        // cards (12 positions) becomes 11. Without restore, the default newest view starts at the
        // hero (0); otherwise it starts at the header (1) so results are visible.
        val targetIndex = if (restore) state.firstVisible.coerceAtMost((grid.adapter?.itemCount?.minus(1) ?: 0).coerceAtLeast(0)) else if (state.search.isBlank() && state.sort == "newest") 0 else 1
        // A remembered card wins over the saved row. If it is the card at index 3, the target is
        // position 5, placed at offset 0.
        val position = if (restore && focusIndex >= 0) focusIndex + 2 else targetIndex
        val offset = if (restore && focusIndex < 0) state.offset else 0
        manager.scrollToPositionWithOffset(position, offset)
        // Posted so the scroll has laid out the target before focus is requested.
        if (restore && focusIndex >= 0) grid.post { if (!disposed) focusCard(focusIndex + 2) }
        else if (restore && targetIndex == 0 && state.search.isBlank()) grid.post { if (!disposed && !query.hasFocus()) grid.findViewHolderForAdapterPosition(0)?.itemView?.findViewWithTag<View>("collections-browse")?.requestFocus() }
    }

    /**
     * Focus goes to the first child because every holder wraps its card in a padded column.
     */
    private fun focusCard(index: Int) { (grid.findViewHolderForAdapterPosition(index)?.itemView as? ViewGroup)?.getChildAt(0)?.requestFocus() }
    internal fun focusResults() {
        if (visible.isEmpty()) { query.requestFocus(); return }
        // Scrolls to position 2, the first card, before focusing it.
        manager.scrollToPositionWithOffset(2, 0); grid.post { if (!disposed) focusCard(2) }
    }

    internal fun open(item: JSONObject) {
        // The opened id lets a later restoring render scroll to and focus this card.
        state.focusId = item.optString("id")
        onOpen(item)
    }

    // Position 0 is the hero, 1 the section header; cards start at 2.
    internal inner class Cards : RecyclerView.Adapter<Holder>() {
        /**
         * An empty list reports no rows at all, which keeps the hero from calling `first()` on an
         * empty list.
         */
        override fun getItemCount(): Int = if (visible.isEmpty()) 0 else visible.size + 2
        override fun getItemViewType(position: Int): Int = when (position) { 0 -> 0; 1 -> 1; else -> 2 }
        /**
         * All view types share the same padded container, and content is built in
         * `onBindViewHolder`.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(ui.column().apply {
            layoutParams = RecyclerView.LayoutParams(-1, -2); setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
        })
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val group = holder.itemView as ViewGroup
            // Holders are recycled across view types, so old content must be removed before each
            // bind.
            group.removeAllViews()
            val view = when (position) {
                // The hero shows the first visible item. The cards that follow map position p to
                // `visible[p - 2]`.
                0 -> collectionsHero(activity, visible.first(), teal, ::open, ::focusResults)
                1 -> ui.row().apply {
                    addView(ui.text(if (state.search.isBlank()) "همه کالکشن\u200Cها" else "نتیجه\u0654 جستجو", 22f, bold = true), ui.lp(0, 42).apply { weight = 1f })
                    addView(ui.text("یک مجموعه، یک دنیای تازه", 11f, color = teal))
                }
                else -> homeCollectionCard(activity, visible[position - 2], ::open)
            }
            group.addView(view)
        }
    }
}
