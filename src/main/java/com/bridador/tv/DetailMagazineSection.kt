/*
 * Builds a vertical magazine section with a heading, a column of article cards and a load-more
 * button, then fills it page by page. Each render call gets the articles loaded so far. The first
 * three go into a preview block, later ones become headline cards, and count records how many are
 * already shown. The more button runs whatever loader loadNext currently holds; render, loading
 * and retry replace it.
 */
package com.bridador.tv

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import okhttp3.HttpUrl

class DetailMagazineSection(
    activity: Activity,
    series: Boolean,
    private val open: (HttpUrl) -> Unit,
) : LinearLayout(activity) {
    private val style = MagazineStyle(activity)
    private val ui = style.ui
    private val cards = ui.column()
    private val more = ui.action("مطالب بیشتر", "magazine") { loadNext?.invoke() }.apply {
        visibility = GONE
        tag = "detail-magazine-more"
    }
    private var count = 0
    private var loadNext: (() -> Unit)? = null
    init {
        tag = "detail-magazine"; orientation = VERTICAL
        addView(style.heading("مجله نمایش", "مطالب مرتبط با این ${if (series) "سریال" else "فیلم"}", null))
        addView(cards, ui.lp(-1, -2).apply { setMargins(ui.dp(40), 0, ui.dp(40), 0) })
        addView(more, ui.lp(-2, 44).apply { marginStart = ui.dp(40); topMargin = ui.dp(12); bottomMargin = ui.dp(24) })
    }

    /**
     * Example: a first page of 8 articles adds a 3-article preview and 5 headlines and sets count
     * to 8; a later page listing 14 adds only the last 6.
     */
    fun render(page: TitleMagazinePage, fetch: (Int) -> Unit) {
        // If the more button had focus, focus moves to the first new headline after it is rebuilt;
        // with no new cards, focus stays where it is.
        val keepMoreFocus = more.hasFocus()
        var first: View? = null
        if (count == 0) {
            val preview = page.articles.take(3)
            cards.addView(magazinePreview(style, preview, open))
            count = preview.size
        }
        page.articles.drop(count).forEach { post ->
            val card = style.headline(post) { open(post.url) }
            if (first == null) first = card
            cards.addView(card, ui.lp(-1, -2).apply { topMargin = ui.dp(10) })
        }
        count = page.articles.size
        val nextOffset = page.nextOffset; more.visibility = if (nextOffset == null) GONE else VISIBLE
        if (nextOffset != null) setMore("مطالب بیشتر") { fetch(nextOffset) }
        if (keepMoreFocus) first?.requestFocus()
    }

    /**
     * Clearing loadNext makes clicks during a fetch do nothing.
     */
    fun loading() { more.text = "در حال دریافت…"; loadNext = null }

    fun retry(load: () -> Unit) = setMore("دریافت انجام نشد؛ تلاش دوباره", load)

    private fun setMore(label: String, load: () -> Unit) {
        more.text = label
        loadNext = load
    }
}
