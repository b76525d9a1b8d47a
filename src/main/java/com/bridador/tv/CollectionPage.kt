/*
 * Builds a collection's screen into the activity body: a header row with a back button, the
 * English name and item counts, a horizontal chip strip, and a five-column grid of title cards.
 * show() lays out the fixed parts once. render() rebuilds both chips and grid from state.filters
 * every time a chip changes them.
 */
package com.bridador.tv

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import org.json.JSONObject

/**
 * A collection's titles under its header, in the body of the activity's shell: sort and filter
 * chips over [CollectionTitleFilters], kept in [state] with the title opened last, which gets
 * focus again on return.
 */
internal class CollectionPage(
    private val activity: MainActivity,
    private val target: String,
    private val items: List<JSONObject>,
    private val onBack: () -> Unit,
    private val onSelected: (JSONObject) -> Unit,
    private val collection: JSONObject,
    private val state: CollectionDetailState,
) {
    private val ui = TvUi(activity)
    private val chips = ui.row()
    private val grid = ui.column()

    fun show() {
        val body = activity.body
        body.addView(ui.row().apply {
            addView(ui.action("بازگشت", "back") { onBack() }.apply { tag = "collection-back" }, ui.lp(108, 40).apply { marginEnd = ui.dp(16) })
            // Zero or missing counts are left out, and the remaining parts are joined by a bullet.
            val counts = listOfNotNull(
                collection.optInt("items_count").takeIf { it > 0 }?.let { "${ui.fa(it)} عنوان" },
                collection.optInt("movies_count").takeIf { it > 0 }?.let { "${ui.fa(it)} فیلم" },
                collection.optInt("series_count").takeIf { it > 0 }?.let { "${ui.fa(it)} سریال" },
            ).joinToString("  •  ")
            addView(ui.column().apply {
                // A missing name_en reads as empty and a JSON null as the text null, so both are
                // skipped.
                collection.optString("name_en").takeIf { it.isNotBlank() && it != "null" }?.let { addView(ui.text(it, 13f, ui.muted)) }
                if (counts.isNotEmpty()) addView(ui.text(counts, 12f, ui.muted))
            })
        }, ui.lp(-1, -2).apply { bottomMargin = ui.dp(14) })
        body.addView(HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false; addView(chips) }, ui.lp(-1, -2))
        body.addView(grid, ui.lp(-1, -2).apply { topMargin = ui.dp(14) })
        render()
    }

    /**
     * Every chip writes the changed filters back to state and forgets the focused title. It then
     * rerenders with focus returned to the same chip, which is rebuilt under the same tag.
     */
    private fun chip(label: String, on: Boolean, key: String, change: (CollectionTitleFilters) -> CollectionTitleFilters) =
        chips.addView(ui.action(label, primary = on) { state.filters = change(state.filters); state.focusId = null; render(key) }
            .apply { tag = "collection-filter-$key"; isSelected = on }, ui.lp(-2, 38).apply { marginEnd = ui.dp(8) })

    private fun render(focusChip: String? = null) {
        val f = state.filters
        chips.removeAllViews()
        listOf("default" to "پیش‌فرض", "newest" to "جدیدترین", "rating" to "بیشترین امتیاز", "views" to "پربازدیدترین").forEach { (key, label) ->
            chip(label, f.sort == key, "sort-$key") { it.copy(sort = key) }
        }
        // Toggles between 0 and 7: a minimum of 8 also shows the chip as on, and pressing it then
        // resets the minimum to 0.
        chip("IMDb ۷+", f.minRating >= 7, "rating") { it.copy(minRating = if (it.minRating >= 7) 0 else 7) }
        chip("دوبله فارسی", f.dubbed, "dubbed") { it.copy(dubbed = !it.dubbed) }
        chip("زیرنویس فارسی", f.subtitle, "subtitle") { it.copy(subtitle = !it.subtitle) }
        // Appears only while some filter is active, and resets everything, sort included, to the
        // defaults.
        if (f.active) chip("پاک کردن", false, "clear") { CollectionTitleFilters() }
        grid.removeAllViews()
        val visible = f.select(items)
        // The message tells a collection with no titles apart from filters that matched none.
        if (visible.isEmpty()) grid.addView(ui.text(if (items.isEmpty()) "این مجموعه هنوز عنوانی ندارد." else "عنوانی با این فیلترها پیدا نشد.", 15f, ui.muted))
        var focus: View? = null
        visible.chunked(5).forEach { row ->
            grid.addView(ui.row().apply {
                row.forEach { item ->
                    val key = "${item.optString("type")}:${item.optString("id")}"
                    val card = ui.card(item, locked = item.optBoolean("locked")) { state.focusId = key; onSelected(it) }.apply { tag = "collection-item-$key" }
                    if (key == state.focusId) focus = card
                    addView(card, ui.lp(0, -2, 6).apply { weight = 1f })
                }
                // Blank weighted spacers fill a short last row so its cards keep the width of a
                // full row; 7 titles give rows of 5 and 2, plus 3 spacers.
                repeat(5 - row.size) { addView(View(activity), ui.lp(0, 1, 6).apply { weight = 1f }) }
            }, LinearLayout.LayoutParams(-1, -2))
        }
        // A pressed chip takes focus ahead of the remembered card, and post defers the request
        // until after this rebuild.
        val chipView = focusChip?.let { chips.findViewWithTag<View>("collection-filter-$it") }
        (chipView ?: focus)?.let { view -> view.post { view.requestFocus() } }
    }
}
