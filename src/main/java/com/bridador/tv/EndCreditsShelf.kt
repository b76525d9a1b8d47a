/*
 * Builds, in its constructor, a right-to-left panel of recommended movies to show over the end
 * credits. It has a header with a skip button, a horizontally scrolling row of focusable cards,
 * and a footer with a position counter. The panel starts hidden. Focus changes on a card update
 * the counter and make that card the skip button's down target. A card click passes the card's
 * JSON to onMovie, and the skip button calls onDismiss.
 */
package com.bridador.tv

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import org.json.JSONObject

/**
 * One card is built for each entry in movies, in list order. An empty list gives an empty row and
 * an empty counter.
 */
internal class EndCreditsShelf(activity: Activity, movies: List<JSONObject>, onDismiss: () -> Unit, onMovie: (JSONObject) -> Unit) : LinearLayout(activity) {
    private val ui = TvUi(activity)

    init {
        orientation = VERTICAL
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        visibility = View.GONE
        setClipChildren(false)
        setClipToPadding(false)
        setPadding(ui.dp(36), ui.dp(42), ui.dp(36), ui.dp(20))
        background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0, 0xD9080C14.toInt(), 0xFA080C14.toInt(), 0xFF080C14.toInt()))
        elevation = ui.dp(20).toFloat()

        // The first card sets this text, and later any card that gains focus updates it.
        val countText = ui.text("", 11f, ui.muted)
        val skipButton = ui.action("تماشای تیتراژ", "back", onClick = onDismiss).also { button ->
            button.id = View.generateViewId()
            button.contentDescription = "بستن پیشنهادها و تماشای تیتراژ"
            button.background = ui.shape(0x661E2531, 0x557C879A, 24)
            button.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8))
            // The unfocused colours here match the background set just above, so losing focus
            // restores the initial look.
            button.setOnFocusChangeListener { _, focused ->
                button.background = ui.shape(if (focused) 0xFF303848.toInt() else 0x661E2531, if (focused) 0xFFFFFFFF.toInt() else 0x557C879A, 24)
            }
        }
        addView(ui.row().apply {
            addView(ui.column().apply {
                addView(ui.text("هنوز وقتِ یک فیلم دیگه\u200cست", 12f, ui.accent, true))
                addView(ui.text("تماشای بعدی شما", 25f, bold = true), ui.lp(-1, -2).apply { topMargin = ui.dp(5) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(skipButton, ui.lp(-2, 42))
        }, ui.lp(-1, -2))
        addView(ui.text("فیلم\u200cهایی شبیه به آنچه تماشا کردید", 12f, 0xFFC1C7D2.toInt()), ui.lp(-1, -2).apply {
            topMargin = ui.dp(7)
            bottomMargin = ui.dp(12)
        })

        val row = ui.row().apply { setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(10)) }
        movies.forEachIndexed { index, movie ->
            val card = FrameLayout(context)
            card.id = View.generateViewId()
            card.isFocusable = true
            card.isFocusableInTouchMode = true
            card.isClickable = true
            card.clipToOutline = true
            card.background = ui.shape(ui.panel, ui.border, 14)
            card.outlineProvider = ViewOutlineProvider.BACKGROUND
            card.contentDescription = "${ui.name(movie)}، مشاهده\u0654 فیلم"
            // Pressing up from any card moves focus to the skip button.
            card.nextFocusUpId = skipButton.id
            // First usable artwork: background poster, then background image, then the regular poster
            val image = ui.image(sequenceOf(movie.optString("bg_poster"), movie.optString("image_background"), ui.poster(movie))
                .firstOrNull { !it.isBlank() && it != "null" } ?: "", 14)
            card.addView(image, FrameLayout.LayoutParams(-1, -1))
            card.addView(View(context).apply {
                background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x30070A10, 0x10070A10, 0xE6070A10.toInt(), 0xFF070A10.toInt()))
            }, FrameLayout.LayoutParams(-1, -1))
            val copy = ui.column().apply { setPadding(ui.dp(14), 0, ui.dp(14), ui.dp(13)) }
            copy.addView(ui.text(ui.name(movie), 15f, bold = true).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }, ui.lp(-1, -2))
            // The year is dropped when it is missing, "null" or "0", and blank parts are filtered
            // out before joining.
            copy.addView(ui.text(listOf("فیلم", ui.fa(movie.optString("year").takeIf { it != "null" && it != "0" }.orEmpty()))
                .filter { it.isNotBlank() }.joinToString("  •  "), 10f, 0xFFC1C7D2.toInt()), ui.lp(-1, -2).apply { topMargin = ui.dp(5) })
            card.addView(copy, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
            // Falls back to the "imdb" field when "imdb_rating" is absent. The raw text goes into
            // the badge.
            val rating = movie.optString("imdb_rating", movie.optString("imdb"))
            // Non-numeric, zero or negative ratings hide the badge, so "7.8" shows it and "N/A"
            // does not.
            if ((rating.toDoubleOrNull() ?: 0.0) > 0.0) {
                card.addView(ui.mediaBadge(rating, "star", ui.gold), FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply {
                    topMargin = ui.dp(12)
                    marginStart = ui.dp(12)
                })
            }
            val play = ui.mediaBadge("مشاهده\u0654 فیلم", "play").apply {
                background = ui.shape(ui.accent, ui.accent, 16)
                // The badge stays invisible until the card's focus listener fades it in.
                alpha = 0f
            }
            card.addView(play, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply {
                topMargin = ui.dp(12)
                marginEnd = ui.dp(12)
            })
            // Focus adds an accent outline, zooms the artwork and shows the play badge. Losing
            // focus reverses all three.
            card.setOnFocusChangeListener { _, focused ->
                card.foreground = if (!focused) null else ui.shape(0x00000000, ui.accent, 14).apply { setStroke(ui.dp(2), ui.accent) }
                image.animate().scaleX(if (focused) 1.04f else 1f).scaleY(if (focused) 1.04f else 1f).setDuration(240).start()
                play.animate().alpha(if (focused) 1f else 0f).setDuration(160).start()
                if (focused) {
                    // The counter is 1-based, so the third of five cards shows 3 of 5.
                    countText.text = "${ui.fa(index + 1)} از ${ui.fa(movies.size)}"
                    // Pressing down from the skip button later returns to the most recently
                    // focused card.
                    skipButton.nextFocusDownId = card.id
                }
            }
            card.setOnClickListener { onMovie(movie) }
            // The first card seeds the down target and the counter before any focus event happens.
            if (index == 0) {
                card.tag = "first_recommendation"
                skipButton.nextFocusDownId = card.id
                countText.text = "${ui.fa(1)} از ${ui.fa(movies.size)}"
            }
            row.addView(card, ui.lp(236, 154).apply { marginEnd = ui.dp(14) })
        }
        // Clipping is turned off so the zoomed, outlined card can draw past the row edges.
        addView(HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            clipChildren = false
            clipToPadding = false
            addView(row)
        }, ui.lp(-1, -2))
        addView(ui.row().apply {
            addView(ui.text("انتخاب با ◀ ▶     •     بستن با بازگشت", 10f, ui.muted), LinearLayout.LayoutParams(0, -2, 1f))
            addView(countText)
        }, ui.lp(-1, -2).apply { topMargin = ui.dp(8) })
    }
}
