/*
 * Builds a horizontal banner for the collections screen. A weighted text column holds a heading, a
 * tag line and a browse button that calls onBrowse. Next to it is a focusable card for the
 * featured collection that calls onOpen with that object when clicked. The card stacks four layers
 * in adding order: a Glide-loaded poster, a darkening gradient, a corner badge, and a bottom block
 * with the collection's English name, name and item count. Layout sizes, shapes and text views
 * come from TvUi.
 */
package com.bridador.tv

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import org.json.JSONObject

fun collectionsHero(
    activity: Activity,
    featured: JSONObject,
    teal: Int,
    onOpen: (JSONObject) -> Unit,
    onBrowse: () -> Unit
): View {
    val ui = TvUi(activity)
    return ui.row().apply {
        setPadding(ui.dp(20), ui.dp(16), ui.dp(20), ui.dp(16))
        // The background blends a fixed color into ui.panel with corner radius 20.
        background = ui.gradient(0xFF103338.toInt(), ui.panel, 20)
        gravity = Gravity.CENTER_VERTICAL
        val copy = ui.column().apply {
            addView(
                ui.text("●  کالکشن‌های نمایش", 11f, teal, true)
            )
            addView(
                ui.text("بعضی داستان‌ها", 27f, bold = true),
                ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = ui.dp(10) }
            )
            addView(
                ui.text("به یک فیلم ختم نمی‌شوند.", 27f, teal, true),
                ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = ui.dp(5) }
            )
            addView(
                ui.text(
                    "از اولین ماجرا تا آخرین قسمت،\nهمراه شخصیت‌های محبوبت بمان.",
                    12f,
                    ui.muted
                ).apply { setLineSpacing(ui.dp(4).toFloat(), 1f) },
                ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = ui.dp(12) }
            )
            addView(
                ui.action("کالکشن بعدی‌ات را پیدا کن", "grid", true) { onBrowse() }
                    .apply { tag = "collections-browse" },
                ui.lp(235, 38).apply { topMargin = ui.dp(14) }
            )
        }
        // The column and the card both have zero width, so leftover row space is split by weight,
        // 1 to 0.95. The column gets about 1 / 1.95, roughly 51%, minus its 20-unit end margin.
        addView(
            copy,
            ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                weight = 1f
                marginEnd = ui.dp(20)
            }
        )

        addView(
            FrameLayout(activity).apply {
                // Focus in touch mode and clickability let a D-pad land on the card and a select
                // press fire the click listener. ui.cardFocus styles the card on both gaining and
                // losing focus.
                isFocusable = true
                isFocusableInTouchMode = true
                isClickable = true
                setOnFocusChangeListener { _, hasFocus -> ui.cardFocus(this, hasFocus) }
                setOnClickListener { onOpen(featured) }
                background = ui.shape(0xFF0D2028.toInt(), ui.border, 16)
                // Clips the poster and overlays to the outline of the rounded shape background.
                clipToOutline = true
                contentDescription = "کالکشن ویژه، ${featured.optString("name")}"
                ImageTransport.install(activity)
                val poster = ui.image("", 0)
                // Uses bg_poster, or image when bg_poster is absent. The load gives up after a 30
                // 000 ms timeout and requests a 400 by 232 ui.dp target size.
                Glide.with(activity)
                    .load(featured.optString("bg_poster", featured.optString("image")))
                    .timeout(30000)
                    .override(ui.dp(400), ui.dp(232))
                    .into(poster)
                addView(poster, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))
                // This layer is added after the poster, so it draws above it. Alpha rises from
                // 0x16 at the top through 0x99 to 0xFF at the bottom, darkening the area behind
                // the white text block.
                addView(
                    View(activity).apply {
                        background = GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            intArrayOf(0x16071014, 0x99071014.toInt(), 0xFF071014.toInt())
                        )
                    },
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
                // Gravity.RIGHT and rightMargin are absolute, not start/end, so the badge stays at
                // the top right in either layout direction.
                addView(
                    ui.text("یک دنیا برای تماشا", 10f).apply {
                        setTextColor(0xFFFFFFFF.toInt())
                        background = GradientDrawable().apply {
                            setColor(0xA0071014.toInt())
                            cornerRadius = ui.dp(6).toFloat()
                        }
                        setPadding(ui.dp(9), ui.dp(5), ui.dp(9), ui.dp(5))
                    },
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP or Gravity.RIGHT
                    ).apply {
                        topMargin = ui.dp(12)
                        rightMargin = ui.dp(14)
                    }
                )
                // The text block is added last so it draws over the gradient; Gravity.BOTTOM
                // anchors it to the card's lower edge.
                addView(
                    ui.column().apply {
                        setPadding(ui.dp(18), 0, ui.dp(18), ui.dp(15))
                        addView(
                            ui.text(featured.optString("name_en"), 10f).apply {
                                setTextColor(0xFFCCDADD.toInt())
                                maxLines = 1
                                // The Latin name reads left to right, but gravity still
                                // right-aligns the line.
                                textDirection = View.TEXT_DIRECTION_LTR
                                gravity = Gravity.RIGHT
                            }
                        )
                        addView(
                            ui.text(featured.optString("name"), 24f, bold = true).apply {
                                setTextColor(0xFFFFFFFF.toInt())
                                maxLines = 2
                            },
                            ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                .apply { topMargin = ui.dp(6) }
                        )
                        // A missing items_count reads as 0 and is formatted by ui.fa before the
                        // fixed suffix.
                        addView(
                            ui.text(
                                "${ui.fa(featured.optInt("items_count"))} اثر در این مجموعه   ↗",
                                11f
                            ).apply { setTextColor(0xFFCCDADD.toInt()) },
                            ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                .apply { topMargin = ui.dp(8) }
                        )
                    },
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM
                    )
                )
            },
            ui.lp(0, 232).apply { weight = 0.95f }
        )
    }
}
