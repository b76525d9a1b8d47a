/*
 * Builds a focusable, clickable TV card for one collection JSON item: it reads the title, counts,
 * genres and poster URLs, treating blank or literal "null" values as missing. It then stacks a
 * media area (background image, gradient, count badge, up to three fanned posters, an open glyph)
 * above a text block. Focus changes add or remove an accent outline and recolor the glyph, and a
 * click hands the original item to onOpen. Every image goes through cardImage, which retries a URL
 * with its resize segment removed when the first Glide request errors.
 */
package com.bridador.tv

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import org.json.JSONObject

fun homeCollectionCard(
    activity: Activity,
    item: JSONObject,
    onOpen: (JSONObject) -> Unit
): FrameLayout {
    // Called before cardImage creates any Glide request for this card.
    ImageTransport.install(activity)
    val ui = TvUi(activity)
    val cardColor = if (ui.palette.light) 0xFFFFFFFF.toInt() else 0xFF11151B.toInt()
    val textColor = ui.foreground
    val muted = ui.muted
    // Falls back to "title" when "name" is absent, blank or the literal "null", since string()
    // maps all three to an empty string.
    val title = item.string("name").ifBlank { item.string("title") }
    val englishTitle = item.string("name_en")
    // A negative items_count is clamped to 0, and a missing key also gives 0, so the badge never
    // shows a negative count.
    val itemCount = "${ui.fa(item.optInt("items_count").coerceAtLeast(0))} اثر"
    // Each part appears only when its count is positive; for example movies_count 5 and
    // series_count 0 keeps only the movie part, and when both are zero the text falls back to
    // itemCount.
    val mix = listOfNotNull(
        item.optInt("movies_count").takeIf { it > 0 }?.let { "${ui.fa(it)} فیلم" },
        item.optInt("series_count").takeIf { it > 0 }?.let { "${ui.fa(it)} سریال" }
    ).joinToString(" و ").ifBlank { itemCount }
    // Keeps at most the first three non-blank genre strings and drops literal "null" entries; a
    // missing array gives an empty string.
    val genres = item.optJSONArray("genres")
        ?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                array.optString(index).trim().takeIf { it.isNotBlank() && it != "null" }
            }.take(3).joinToString(" · ")
        }
        .orEmpty()

    return FrameLayout(activity).apply {
        id = View.generateViewId()
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        background = ui.shape(cardColor, ui.border, 16)
        clipToOutline = true
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        // Children can never take focus, so D-pad focus always lands on the card itself and the
        // focus listener below sees every change.
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // Blank parts are dropped and duplicates removed, so when mix has fallen back to itemCount
        // that text appears only once.
        contentDescription = listOf(title, englishTitle, itemCount, mix, genres)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString("، ")

        val stack = ui.column()
        val media = FrameLayout(activity).apply {
            clipChildren = true
            clipToPadding = true
        }
        // Uses bg_poster first and falls back to image; the image's own description is cleared so
        // only the card's description is exposed.
        media.addView(
            cardImage(
                ui,
                activity,
                item.string("bg_poster").ifBlank { item.string("image") },
                320,
                180,
                0
            ).apply { contentDescription = null },
            FrameLayout.LayoutParams(-1, -1)
        )
        // The gradient ends in cardColor, which lets the picture fade into the card body
        // underneath.
        media.addView(View(activity).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0x16071014, 0x30071014, cardColor)
            )
        }, FrameLayout.LayoutParams(-1, -1))
        media.addView(
            ui.text(itemCount, 11f, bold = true).apply {
                setTextColor(0xFFFFFFFF.toInt())
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    setColor(0xD90A121B.toInt())
                    cornerRadius = ui.dp(7).toFloat()
                    setStroke(ui.dp(1), 0x55FFFFFF)
                }
                setPadding(ui.dp(10), ui.dp(6), ui.dp(10), ui.dp(6))
            },
            FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.RIGHT).apply {
                topMargin = ui.dp(12)
                rightMargin = ui.dp(14)
            }
        )
        // Entries may be objects carrying "url" or plain strings; other types, blanks and "null"
        // are skipped, and at most three are kept.
        val posters = item.optJSONArray("posters")?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                when (val value = array.opt(index)) {
                    is JSONObject -> value.optString("url")
                    is String -> value
                    else -> null
                }?.trim()?.takeIf { it.isNotBlank() && it != "null" }
            }.take(3)
        }.orEmpty()
        // Fanned poster stack: the first poster is added last so it sits on top.
        posters.indices.reversed().forEach { index ->
            val poster = FrameLayout(activity).apply {
                background = ui.shape(0xFFD5D9DD.toInt(), 0xFFD5D9DD.toInt(), 5)
                setPadding(ui.dp(2), ui.dp(2), ui.dp(2), ui.dp(2))
                rotation = -7f * index
                elevation = ui.dp(8 - index * 2).toFloat()
                tag = "collection-poster"
                addView(cardImage(ui, activity, posters[index], 46, 69, 3), FrameLayout.LayoutParams(-1, -1))
            }
            media.addView(
                poster,
                FrameLayout.LayoutParams(ui.dp(46), ui.dp(69), Gravity.BOTTOM or Gravity.RIGHT).apply {
                    // For index 1 the margins are ui.dp(53) from the right and ui.dp(14) from the
                    // bottom, with rotation -7 and elevation ui.dp(6); each later poster shifts
                    // another 35 to the left and tilts further.
                    rightMargin = ui.dp(18 + index * 35)
                    bottomMargin = ui.dp(12 + index * 2)
                }
            )
        }
        val open = ui.text("↗", 23f).apply {
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt())
            background = GradientDrawable().apply {
                setColor(0x66071014)
                cornerRadius = ui.dp(40).toFloat()
                setStroke(ui.dp(1), 0x77FFFFFF)
            }
        }
        media.addView(open, FrameLayout.LayoutParams(ui.dp(30), ui.dp(30), Gravity.BOTTOM or Gravity.LEFT).apply {
            leftMargin = ui.dp(15)
            bottomMargin = ui.dp(15)
        })
        stack.addView(media, ui.lp(-1, 180))

        val content = ui.column()
        content.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(14))
        val header = ui.row()
        // Zero width with weight 1 lets the title take all the row space left after the arrow.
        header.addView(ui.text(title, 17f, textColor, true).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }, ui.lp(0, 43).apply { weight = 1f })
        header.addView(ui.text("←", 22f, muted).apply { gravity = Gravity.CENTER }, ui.lp(26, 32))
        content.addView(header, ui.lp(-1, 43))
        content.addView(ui.text(englishTitle, 11f, muted).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            // The English title is laid out left to right inside the RTL card but is still aligned
            // to the right edge.
            textDirection = View.TEXT_DIRECTION_LTR
            gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        }, ui.lp(-1, 21))
        content.addView(View(activity).apply { setBackgroundColor(ui.border) }, ui.lp(-1, 1).apply {
            topMargin = ui.dp(12)
            bottomMargin = ui.dp(10)
        })
        val meta = ui.row().apply { gravity = Gravity.TOP }
        meta.addView(ui.text(mix, 10f, muted).apply { maxLines = 2 }, ui.lp(-2, -2).apply {
            marginEnd = ui.dp(12)
        })
        meta.addView(ui.text(genres, 10f, muted).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }, ui.lp(0, -2).apply { weight = 1f })
        content.addView(meta, ui.lp(-1, 30))
        stack.addView(content, ui.lp(-1, -2))

        addView(stack, FrameLayout.LayoutParams(-1, -2))
        // When focused, the outline is drawn as the foreground over all children; when focus
        // leaves, the foreground is cleared and the glyph returns to its default color.
        setOnFocusChangeListener { _, focused ->
            foreground = if (focused) {
                GradientDrawable().apply {
                    setColor(Color.TRANSPARENT)
                    cornerRadius = ui.dp(16).toFloat()
                    setStroke(ui.dp(3), ui.accent)
                }
            } else null
            open.setTextColor(if (focused) ui.accent else 0xFFFFFFFF.toInt())
        }
        // onOpen receives the same JSONObject reference that was passed in.
        setOnClickListener { onOpen(item) }
    }
}

/**
 * Trims the value and turns missing, blank or literal "null" values into an empty string.
 */
private fun JSONObject.string(name: String): String =
    optString(name).trim().takeUnless { it.isBlank() || it == "null" }.orEmpty()

private fun cardImage(
    ui: TvUi,
    activity: Activity,
    url: String,
    width: Int,
    height: Int,
    fit: Int
): ImageView {
    val image = ui.image("", fit)
    // A blank url is handed to Glide as null rather than as an empty string.
    val request = Glide.with(activity).load(url.ifBlank { null as String? })
        .timeout(30_000)
        .override(ui.dp(width), ui.dp(height))
    // Falls back to the original image when the resized variant fails to load.
    val fallback = Regex("/resizeimages/[0-9]+/[0-9]+/").replace(url, "/")
    // For example "/x/resizeimages/300/450/a.jpg" becomes "/x/a.jpg"; when the URL has no such
    // segment, the two strings are equal and no error request is attached.
    if (fallback != url) {
        request.error(
            Glide.with(activity).load(fallback).timeout(30_000).override(ui.dp(width), ui.dp(height))
        ).into(image)
    } else {
        request.into(image)
    }
    return image
}
