/*
 * Builds the TV views for user lists: a focusable card for one list's JSON object, and an
 * introduction banner with an action button. Both builders take a TvUi that supplies widgets,
 * colours and sizes, plus an onOpen callback that runs on click. The card reads the list's id,
 * name, items_count, visibility, creator name and up to three preview posters. The banner switches
 * all its texts and its action icon on the collections flag.
 */
package com.bridador.tv

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import org.json.JSONObject

object UserListViews {
    fun card(ui: TvUi, item: JSONObject, onOpen: () -> Unit): LinearLayout = ui.column().apply {
        id = View.generateViewId()
        // The tag carries the list id, so id 42 gives "user-list-42".
        tag = "user-list-${item.optString("id")}"
        isFocusable = true
        isClickable = true
        background = ui.shape(ui.panel, ui.border, 14)
        setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
        // The spoken label joins the name and the item count, and the poster images below are
        // hidden from accessibility.
        contentDescription = "${item.optString("name")}، ${ui.fa(item.optInt("items_count"))} اثر"
        setOnClickListener { onOpen() }

        val poster = ui.row()
        // Only the first three previews are used, and a missing preview array yields an empty
        // list.
        val preview = item.optJSONArray("preview")?.objects().orEmpty().take(3)
        // Three slots are always built, so each card keeps the same poster row. With one preview,
        // slot 0 shows its poster and slots 1 and 2 show the icon.
        repeat(3) { index ->
            val entry = preview.getOrNull(index)
            val source = entry?.optString("poster")
            val image = ui.image(source.orEmpty()).apply {
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                // Placeholder icon for empty slots and previews without a poster
                if (entry == null || entry.isNull("poster")) {
                    setImageDrawable(ui.icon("movies", ui.muted, 28))
                    scaleType = ImageView.ScaleType.CENTER
                }
            }
            // Zero width with weight 1 splits the row evenly, and only the first two slots get an
            // end margin, which puts gaps between the images.
            poster.addView(image, ui.lp(0, 119).apply {
                weight = 1f
                if (index < 2) marginEnd = ui.dp(4)
            })
        }
        addView(poster, ui.lp(-1, -2))

        val name = item.optString("name")
        addView(ui.text(name, 15f, ui.foreground, bold = true).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            textDirection = View.TEXT_DIRECTION_RTL
        }, ui.lp(-1, 39).apply { topMargin = ui.dp(10) })

        val creator = item.optJSONObject("creator")
        val metadata = ui.row()
        // A missing creator object gives empty text rather than a crash.
        metadata.addView(ui.text(creator?.optString("name").orEmpty(), 10f, ui.muted).apply {
            maxLines = 1
            textDirection = View.TEXT_DIRECTION_RTL
            ellipsize = TextUtils.TruncateAt.END
        }, ui.lp(0, 20).apply {
            weight = 1f
            marginEnd = ui.dp(8)
        })
        // The private suffix is added only when visibility equals "private" exactly.
        val privateLabel = if (item.optString("visibility") == "private") " · خصوصی" else ""
        metadata.addView(ui.text("${ui.fa(item.optInt("items_count"))} اثر$privateLabel", 9f, ui.muted))
        addView(metadata, ui.lp(-1, -2).apply { topMargin = ui.dp(5) })

        // On focus, the background is rebuilt with a 3dp accent stroke and the card grows 2.5%
        // over 130ms. Losing focus restores the 1dp border and scale 1.
        setOnFocusChangeListener { _, focused ->
            background = ui.shape(ui.panel, if (focused) ui.accent else ui.border, 14).apply {
                setStroke(if (focused) ui.dp(3) else ui.dp(1), if (focused) ui.accent else ui.border)
            }
            animate().scaleX(if (focused) 1.025f else 1f).scaleY(if (focused) 1.025f else 1f)
                .setDuration(130).start()
        }
    }

    /**
     * With collections true the banner shows the collection texts and the "grid" icon; otherwise
     * it shows the user-list texts and the "lists" icon.
     */
    fun introduction(ui: TvUi, collections: Boolean, onOpen: () -> Unit): View = ui.row().apply {
        background = ui.shape(ui.panel, ui.border, 14)
        setPadding(ui.dp(20), ui.dp(17), ui.dp(20), ui.dp(17))
        addView(ui.column().apply {
            addView(ui.text(
                if (collections) "کالکشن‌های نمایش" else "لیست‌های کاربران",
                12f,
                ui.accent,
                bold = true
            ))
            addView(ui.text(
                if (collections) "داستان‌های مرتبط، با انتخاب تیم نمایش."
                else "تماشای بعدی‌ات را از نگاه تماشاگرها پیدا کن.",
                15f,
                ui.foreground,
                bold = true
            ), ui.lp(-1, -2).apply { topMargin = ui.dp(8) })
        }, ui.lp(0, -2).apply {
            weight = 1f
            marginEnd = ui.dp(20)
        })
        addView(
            ui.action(
                if (collections) "کشف کالکشن‌ها" else "کشف لیست‌های کاربران",
                if (collections) "grid" else "lists",
                primary = true,
                onClick = onOpen
            ),
            ui.lp(205, 42)
        )
    }
}
