/*
 * Builds a remote-driven discovery screen that pages through a catalog as a six-column poster
 * grid, keeping page, filters, items and focus position in the shared DiscoveryState. show()
 * assembles the header, filter row, status line, scrolling grid and footer, then either loads or
 * renders from state. load() fetches one page in a coroutine, stores the results in state and
 * calls render(), which rebuilds the cards, their focus links and the paging buttons. Every filter
 * change goes through reset(), which rebuilds the screen and reloads from page one, and dispose()
 * stops pending work.
 */
package com.bridador.tv

import android.app.AlertDialog
import android.graphics.Rect
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import com.bumptech.glide.Glide
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Views are created once per instance and reattached on each show(), while the catalog data lives
 * in state, so a page given a state that already holds items can render without fetching.
 */
class DiscoveryPage(
    private val activity: ComponentActivity,
    private val coroutineScope: CoroutineScope,
    private val api: Api,
    internal val state: DiscoveryState,
    private val onNav: (String) -> Unit,
    private val onOpen: (JSONObject) -> Unit
) {
    private val ui = TvUi(activity)
    private val root = ui.column().apply { layoutDirection = View.LAYOUT_DIRECTION_RTL; setBackgroundColor(ui.ink); clipChildren = true; clipToPadding = true }
    private val grid = GridLayout(activity).apply { columnCount = 6; clipChildren = true; clipToPadding = true; setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(12)) }
    private val scroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false; clipChildren = true; clipToPadding = true; addView(grid) }
    private val status = ui.text("", 12f, ui.muted).apply { gravity = Gravity.CENTER; accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
    private val footer = ui.row().apply { setBackgroundColor(ui.ink); gravity = Gravity.CENTER; setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8)) }
    /**
     * Only the latest chooser is kept, so choose() and dispose() can dismiss it.
     */
    private var dialog: AlertDialog? = null
    private var request: Job? = null
    /**
     * Incremented by every load() and by dispose(). A response is applied only if its captured
     * serial still equals this value, so a slower earlier request cannot overwrite a newer one.
     */
    private var generation = 0
    private var disposed = false

    fun show() {
        root.addView(ui.row().apply {
            setBackgroundColor(ui.ink); setPadding(ui.dp(24), ui.dp(16), ui.dp(24), ui.dp(8))
            addView(ui.column().apply { addView(ui.text("چی ببینیم؟", 25f, bold = true)); addView(ui.text("کدام پوستر، قصهٔ بعدی توست؟", 12f, ui.muted).apply { layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(6) } }) }, ui.lp(0, -2).apply { weight = 1f })
            addView(ui.action("بازگشت", "back") { onNav("home") }, ui.lp(100, 38))
        }, ui.lp(-1, -2))

        root.addView(ui.row().apply {
            setPadding(ui.dp(24), ui.dp(8), ui.dp(24), ui.dp(8))
            // The chooser index maps by position to the stored kind: 0 to "genre", 1 to "movies",
            // 2 to "series". Each filter handler ends in reset(), so the labels are redrawn from
            // the new state.
            showFilter(this, if (state.kind == "movies") "فیلم" else if (state.kind == "series") "سریال" else "فیلم و سریال", "discover-kind") { choose(listOf("فیلم و سریال", "فیلم", "سریال")) { i -> state.kind = listOf("genre", "movies", "series")[i]; reset() } }
            showFilter(this, state.genre.ifBlank { "همهٔ ژانرها" }, "discover-genre") {
                // When the server sent no genres, a fixed list is offered. Slot 0 is the
                // all-genres entry and stores an empty genre.
                val list = listOf("همهٔ ژانرها") + state.genres.ifEmpty { listOf("اکشن", "درام", "کمدی", "جنایی", "معمایی", "انیمیشن", "علمی تخیلی", "ترسناک") }
                choose(list) { i -> state.genre = if (i == 0) "" else list[i]; reset() }
            }
            showFilter(this, if (state.filters.dubbed) "✓ دوبله" else "دوبله", "discover-dubbed") { state.filters = state.filters.copy(dubbed = !state.filters.dubbed); reset() }
            showFilter(this, if (state.filters.subtitle) "✓ زیرنویس" else "زیرنویس", "discover-subtitle") { state.filters = state.filters.copy(subtitle = !state.filters.subtitle); reset() }
            // Toggles minRating between 0 and 7; any nonzero value switches back to 0.
            showFilter(this, if (state.filters.minRating > 0) "IMDb ۷ به بالا" else "همهٔ امتیازها", "discover-rating") { state.filters = state.filters.copy(minRating = if (state.filters.minRating == 0) 7 else 0); reset() }
        }, ui.lp(-1, -2))

        root.addView(status, ui.lp(-1, 26))
        (scroll.parent as? ViewGroup)?.removeView(scroll)
        root.addView(FrameLayout(activity).apply {
            tag = "discover-viewport"
            background = ui.shape(ui.ink, ui.ink, 0)
            clipChildren = true; clipToPadding = true; clipToOutline = true
            addView(scroll, FrameLayout.LayoutParams(-1, -1))
        }, ui.lp(-1, 0).apply { weight = 1f })
        root.addView(footer, ui.lp(-1, -2))
        (root.parent as? ViewGroup)?.removeView(root)
        activity.setContentView(TvNavigationShell(activity, root, "discover", onNav))
        // If state already holds items, they are rendered without a request; otherwise the current
        // page is fetched.
        if (state.items.isEmpty()) load() else render()
    }

    private fun showFilter(layout: LinearLayout, label: String, tagName: String, click: () -> Unit) {
        // Zero width with equal weight makes the five filter buttons share the row evenly.
        layout.addView(ui.action(label) { click() }.apply { tag = tagName }, ui.lp(0, 38).apply { weight = 1f; marginEnd = ui.dp(8) })
    }

    private fun choose(labels: List<String>, selected: (Int) -> Unit) {
        dialog?.dismiss()
        dialog = AlertDialog.Builder(activity).setItems(labels.toTypedArray()) { _, i -> selected(i) }.show()
    }

    /**
     * Because items is now empty, the rebuilt show() ends by calling load() for page 1.
     */
    internal fun reset() { state.page = 1; state.selected = 0; state.items = emptyList(); root.removeAllViews(); show() }
    internal fun load() {
        // Cancelling the previous job and taking a new serial first means only this call's
        // response can reach render().
        request?.cancel(); val serial = ++generation
        grid.removeAllViews(); footer.removeAllViews(); status.text = "در حال دریافت پوسترها…"
        request = coroutineScope.launch {
            try {
                // The query is built from kind, page, filters and genre; the second element of
                // state.scope is passed along, or null when it is blank.
                val response = api.get("catalog?${catalogQuery(state.kind, state.page, state.filters, state.genre)}", state.scope[1].ifBlank { null })
                // Throws if the job was cancelled while the request ran, so a cancelled load stops
                // here.
                coroutineContext.ensureActive()
                if (disposed || serial != generation) return@launch
                val data = response.getJSONObject("data"); state.items = data.optJSONArray("items")?.objects() ?: emptyList()
                state.genres = (data.optJSONArray("genres")?.objects() ?: emptyList()).map { it.optString("name").trim() }.filter { it.isNotBlank() }.distinct()
                // Example: on page 2, next_page 3 gives lastPage 3 and enables the next button; a
                // missing or zero next_page gives lastPage 2, disabling it.
                state.lastPage = if (data.optInt("next_page") > state.page) state.page + 1 else state.page
                render()
            } catch (exception: CancellationException) { throw exception } catch (_: Exception) {
                if (!disposed && serial == generation) { status.text = "پوسترها دریافت نشدند؛ اتصال اینترنت را بررسی کنید."; footer.addView(ui.action("تلاش دوباره", "refresh", true) { load() }.apply { tag = "discover-retry" }, ui.lp(180, 42)); footer.getChildAt(0).requestFocus() }
            }
        }
    }

    private fun render() {
        grid.removeAllViews(); footer.removeAllViews()
        status.text = if (state.items.isEmpty()) "با این انتخاب‌ها اثری پیدا نشد؛ فیلترها را تغییر بده." else "با جهت‌های ریموت انتخاب کن؛ با تأیید، جزئیات را ببین."
        val views = mutableListOf<View>()
        // Example: 1920 px at density 2 gives 960 - 120 = 840, so cardWidth is 140 and the poster
        // height value is 177 (140 × 1.27, truncated). Narrow screens never go below 70.
        val available = activity.resources.displayMetrics.widthPixels / activity.resources.displayMetrics.density - 120
        val cardWidth = (available / 6).toInt().coerceAtLeast(70)
        state.items.forEachIndexed { index, item ->
            val card = ui.column().apply {
                id = View.generateViewId()
                tag = "discover-card-$index"
                isFocusable = true; isFocusableInTouchMode = true; isClickable = true
                setPadding(ui.dp(5), ui.dp(5), ui.dp(5), ui.dp(5)); background = ui.shape(ui.panel, ui.border, 12)
                contentDescription = listOf(ui.name(item), ui.fa(item.optString("year")), if (ui.series(item)) "سریال" else "فیلم").joinToString("، ")
                addView(ui.image(ui.poster(item)), ui.lp(-1, (cardWidth * 1.27).toInt()))
                addView(ui.text(ui.name(item), 12f, bold = true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, ui.lp(-1, 25))
                addView(ui.text(listOfNotNull(ui.fa(item.optString("year").takeIf { it != "null" } ?: ""), item.optString("imdb_rating").takeIf { it.isNotBlank() && it != "null" && it != "0" }?.let { "IMDb $it" }).filter { it.isNotBlank() }.joinToString(" · "), 10f, ui.muted), ui.lp(-1, 18))
                setOnFocusChangeListener { view, focused ->
                    background = ui.shape(ui.panel, if (focused) ui.accent else ui.border, 12)
                    // Focusing a card records it as selected and scrolls it fully into view, so
                    // render() can restore the same card later.
                    if (focused) { state.selected = index; view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true) }
                }
                setOnClickListener { state.selected = index; onOpen(item) }
            }
            grid.addView(card, GridLayout.LayoutParams().apply { width = ui.dp(cardWidth); height = -2; setMargins(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4)) })
            views.add(card)
        }
        // The page is right-to-left, so the previous card lies to the right and the next one to the left.
        views.forEachIndexed { index, view ->
            val column = index % 6
            // Example: index 7 sits in column 1, so right goes to card 6, left to card 8, up to
            // card 1 and down to card 13 if it exists. Column 0 gets no right link and column 5 no
            // left link.
            if (column > 0) view.nextFocusRightId = views[index - 1].id; if (column < 5 && index + 1 < views.size) view.nextFocusLeftId = views[index + 1].id
            if (index >= 6) view.nextFocusUpId = views[index - 6].id; if (index + 6 < views.size) view.nextFocusDownId = views[index + 6].id
        }
        // Paging changes state.page and resets the selection before load(). The previous button is
        // disabled on page 1, and the next button once page reaches lastPage.
        footer.addView(ui.action("صفحهٔ قبل", "back") { state.page--; state.selected = 0; load() }.apply { isEnabled = state.page > 1; tag = "discover-previous" }, ui.lp(140, 38, 4))
        footer.addView(ui.text("صفحهٔ ${ui.fa(state.page)}", 12f, ui.muted).apply { gravity = Gravity.CENTER }, ui.lp(90, 38))
        footer.addView(ui.action("پوسترهای بیشتر", "grid", true) { state.page++; state.selected = 0; load() }.apply { isEnabled = state.page < state.lastPage; tag = "discover-next" }, ui.lp(170, 38, 4))
        // Posted so focus is requested after layout. The selection is clamped into range, and with
        // no cards getOrNull yields null, so nothing is focused.
        grid.post { if (!disposed) views.getOrNull(state.selected.coerceIn(0, (views.size - 1).coerceAtLeast(0)))?.requestFocus() }
    }

    fun dispose() {
        // Bumping generation as well as cancelling makes a response that already passed
        // ensureActive fail the serial check.
        disposed = true; generation++; request?.cancel(); dialog?.dismiss(); dialog = null
        // Each card's first child is cleared from Glide when it is an ImageView, releasing poster
        // loads before the cards are removed.
        for (index in 0 until grid.childCount) (grid.getChildAt(index) as? LinearLayout)?.getChildAt(0)?.let { (it as? ImageView)?.let { image -> Glide.with(activity).clear(image) } }
        grid.removeAllViews()
    }
}
