/*
 * Wraps a TvUi for the magazine screens. It re-exposes the palette colours so callers need only
 * this object, adds one derived surface colour, and builds two focusable card shapes.
 * magazinePreview arranges up to three cover cards in a row. Focus styling for both card shapes
 * goes through ui.cardFocus, and clicks call the lambda each card was given.
 */
package com.bridador.tv

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import okhttp3.HttpUrl

/** The magazine's look over TvUi: its colours, labels, headings and article cards. */
class MagazineStyle(activity: Activity) {
    val ui = TvUi(activity)
    /**
     * Theme flag read from the palette; it chooses between the two accentSurface colours.
     */
    val light = ui.palette.light
    val ink = ui.ink
    val panel = ui.panel
    val border = ui.border
    val foreground = ui.foreground
    val muted = ui.muted
    val accent = ui.accent
    /** An opaque accent-tinted surface that accent text stays readable on. */
    val accentSurface = if (light) Color.rgb(255, 226, 214) else Color.rgb(64, 34, 24)

    /**
     * A thin pass-through to ui.text, with foreground as the default colour.
     */
    fun label(text: String, size: Float, color: Int = foreground, bold: Boolean = false): TextView = ui.text(text, size, color, bold)

    fun heading(title: String, subtitle: String?, more: (() -> Unit)?): View = ui.heading(title, subtitle, more)

    /** A focusable row led by the article's title. */
    fun headline(card: MagazineCard, onClick: () -> Unit): View = ui.column().apply {
        isFocusable = true; isClickable = true; background = ui.shape(panel, border, 12)
        setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12))
        addView(label(card.title, 15f, bold = true))
        // Blank parts are dropped before joining, so a card with only a date shows just the date
        // and no stray separators.
        addView(label(listOf(card.category, card.date, card.readingTime).filter { it.isNotBlank() }.joinToString("  •  "), 11f, muted))
        setOnFocusChangeListener { view, focus -> ui.cardFocus(view, focus) }
        setOnClickListener { onClick() }
    }

    /** A focusable image card [height] dp high with the title over it. */
    fun coverCard(card: MagazineCard, height: Int, onClick: () -> Unit): View = FrameLayout(ui.activity).apply {
        // clipToOutline clips the image to the rounded background shape.
        isFocusable = true; isClickable = true; background = ui.shape(panel, border, 12); clipToOutline = true
        // The minimum height and the image height use the same dp value, so the card never shrinks
        // below its image.
        minimumHeight = ui.dp(height)
        addView(ui.image(card.image, 12), FrameLayout.LayoutParams(-1, ui.dp(height)))
        addView(ui.column().apply {
            // A semi-transparent black strip sits behind the white text so it stays readable over
            // any image.
            setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(12)); setBackgroundColor(0xB0000000.toInt())
            addView(label(card.title, 15f, Color.WHITE, true))
            if (card.category.isNotBlank()) addView(label(card.category, 11f, Color.WHITE))
        }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        setOnFocusChangeListener { view, focus -> ui.cardFocus(view, focus) }
        setOnClickListener { onClick() }
    }
}

/** Up to three article cards in a row; a card opens its article. */
fun magazinePreview(style: MagazineStyle, cards: List<MagazineCard>, open: (HttpUrl) -> Unit): View = style.ui.row().apply {
    // Cards after the third are ignored. Each card has zero width and weight 1, so two cards each
    // take half of the row. The tag carries the card id so a card can be looked up later.
    cards.take(3).forEach { card ->
        addView(style.coverCard(card, 172) { open(card.url) }.apply { tag = "magazine-card-${card.id}" },
            style.ui.lp(0, -2).apply { weight = 1f; marginEnd = style.ui.dp(12) })
    }
}
