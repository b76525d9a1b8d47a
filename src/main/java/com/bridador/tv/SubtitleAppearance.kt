/*
 * Reads and writes subtitle text color, background and size as list indices in a private
 * preferences file, and turns them into a Media3 SubtitleView caption style. applyTo rereads the
 * stored indices every time before styling, so a view picks up whatever was saved last. dialog
 * builds a panel with a live preview and three rows of choice buttons. A click updates the
 * in-memory index, persists all three indices, restyles the preview and then calls the caller's
 * callback.
 */
package com.bridador.tv

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.media3.common.text.Cue
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView

class SubtitleAppearance(private val activity: Activity) {
    /**
     * Pairs a button label with an ARGB color; alpha below FF, as in the first background, lets
     * video show through.
     */
    private data class Swatch(val name: String, val color: Int)
    /**
     * The scale multiplies a base fractional text size, so 1.00 is the unscaled size.
     */
    private data class FontSize(val name: String, val scale: Float)

    private val ui = TvUi(activity)
    private val prefs = activity.getSharedPreferences("subtitle_appearance", Activity.MODE_PRIVATE)
    private val foregrounds = listOf(
        Swatch("سفید", 0xFFFFFFFF.toInt()),
        Swatch("کرم", 0xFFFFEAC2.toInt()),
        Swatch("زرد", 0xFFFFDF55.toInt()),
        Swatch("مشکی", 0xFF000000.toInt())
    )
    private val backgrounds = listOf(
        Swatch("تیره", 0xCC101116.toInt()),
        Swatch("مشکی", 0xFF000000.toInt()),
        Swatch("روشن", 0xE6F5F5F5.toInt()),
        Swatch("بدون زمینه", Color.TRANSPARENT)
    )
    private val fontSizes = listOf(
        FontSize("کوچک", 0.80f),
        FontSize("متوسط", 1.00f),
        FontSize("بزرگ", 1.25f),
        FontSize("خیلی بزرگ", 1.50f)
    )

    /**
     * Stored indices are clamped to the list ranges so a stale or out-of-range value cannot index
     * past the end; a stored 7 for font_size becomes 3.
     */
    private var foreground = prefs.getInt("foreground", 0).coerceIn(foregrounds.indices)
    private var background = prefs.getInt("background", 0).coerceIn(backgrounds.indices)
    private var fontSize = prefs.getInt("font_size", 1).coerceIn(fontSizes.indices)

    /**
     * Rereads the same keys and clamps as the initializers, so values written by another object on
     * the same preferences file are seen.
     */
    private fun reload() {
        foreground = prefs.getInt("foreground", 0).coerceIn(foregrounds.indices)
        background = prefs.getInt("background", 0).coerceIn(backgrounds.indices)
        fontSize = prefs.getInt("font_size", 1).coerceIn(fontSizes.indices)
    }

    fun applyTo(subtitles: SubtitleView?) {
        // Reloading happens before the null check, so even a null view refreshes the in-memory
        // indices.
        reload()
        if (subtitles == null) return
        // The fraction is of the view's height; the third size gives 0.0533 × 1.25 ≈ 0.0666.
        subtitles.setFractionalTextSize(0.0533f * fontSizes[fontSize].scale)
        // Styles and sizes embedded in the subtitle track are ignored so the user's choice always
        // wins.
        subtitles.setApplyEmbeddedStyles(false)
        subtitles.setApplyEmbeddedFontSizes(false)
        // Without a background the text gets an outline in a contrasting color.
        subtitles.setStyle(CaptionStyleCompat(
            foregrounds[foreground].color,
            backgrounds[background].color,
            Color.TRANSPARENT,
            if (background == 3) CaptionStyleCompat.EDGE_TYPE_OUTLINE else CaptionStyleCompat.EDGE_TYPE_NONE,
            if (foreground == 3) Color.WHITE else Color.BLACK,
            ui.regular)
        )
    }

    /**
     * Returns the dialog without showing it; onChange runs after every saved choice and after a
     * reset.
     */
    fun dialog(onChange: () -> Unit): Dialog {
        reload()
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = ui.column().apply {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(ui.dp(24), ui.dp(20), ui.dp(24), ui.dp(20))
            background = ui.shape(ui.panel, ui.border, 16)
        }
        root.addView(ui.text("ظاهر زیرنویس", 21f, bold = true))
        root.addView(ui.text("انتخاب‌ها خودکار برای تماشاهای بعدی ذخیره می‌شوند", 11f, ui.muted), ui.lp(-1, -2).apply {
            topMargin = ui.dp(6)
            bottomMargin = ui.dp(16)
        })

        // A fixed sample cue, anchored at its middle, sits halfway down the preview.
        val preview = SubtitleView(activity)
        val previewFrame = FrameLayout(activity).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TR_BL,
                intArrayOf(0xFF425469.toInt(), 0xFF202734.toInt())
            ).apply { cornerRadius = ui.dp(10).toFloat() }
            // Clips the preview to the rounded gradient so cue backgrounds do not paint over the
            // corners.
            clipToOutline = true
            addView(preview, FrameLayout.LayoutParams(-1, -1))
        }
        root.addView(previewFrame, ui.lp(-1, 104))
        preview.setCues(listOf(
            Cue.Builder()
                .setText("هر داستان، یک دنیای تازه است.")
                .setLine(0.5f, Cue.LINE_TYPE_FRACTION)
                .setLineAnchor(Cue.ANCHOR_TYPE_MIDDLE)
                .build()
        ))

        // These are lateinit because save calls refresh, and refresh reads the button lists, yet
        // the lists are only built by paletteRow, which needs save; all four are assigned before
        // any click can happen.
        lateinit var sizeButtons: MutableList<Button>
        lateinit var foregroundButtons: MutableList<Button>
        lateinit var backgroundButtons: MutableList<Button>
        lateinit var refresh: () -> Unit

        // Writes all three indices with apply, which updates the in-memory preferences at once, so
        // the reload inside refresh reads the new values.
        fun save() {
            prefs.edit()
                .putInt("foreground", foreground)
                .putInt("background", background)
                .putInt("font_size", fontSize)
                .apply()
            refresh()
            onChange()
        }

        // Adds a title and a row of equal-weight buttons, one per name; a click calls choose with
        // the button's position and then save.
        fun paletteRow(
            title: String,
            names: List<String>,
            choose: (Int) -> Unit
        ): MutableList<Button> {
            root.addView(ui.text(title, 12f, bold = true), ui.lp(-1, -2).apply {
                topMargin = ui.dp(14)
                bottomMargin = ui.dp(7)
            })
            val row = ui.row()
            val buttons = mutableListOf<Button>()
            names.forEachIndexed { index, name ->
                val button = Button(activity).apply {
                    id = View.generateViewId()
                    text = name
                    textSize = 11f
                    typeface = ui.regular
                    isAllCaps = false
                    minimumWidth = 0
                    setPadding(0, 0, 0, 0)
                    isFocusableInTouchMode = true
                    stateListAnimator = null
                    background = activity.getDrawable(R.drawable.player_button_background)
                    setTextColor(activity.getColorStateList(R.color.player_button_text))
                    setOnClickListener {
                        choose(index)
                        save()
                    }
                }
                buttons += button
                row.addView(button, LinearLayout.LayoutParams(0, ui.dp(44), 1f).apply {
                    if (index > 0) marginStart = ui.dp(8)
                })
            }
            // Pointing the outward focus at the button itself keeps D-pad left and right from
            // leaving the row at either end.
            buttons.first().nextFocusRightId = buttons.first().id
            buttons.last().nextFocusLeftId = buttons.last().id
            root.addView(row, ui.lp(-1, -2))
            return buttons
        }

        sizeButtons = paletteRow("اندازهٔ فونت", fontSizes.map { it.name }.toMutableList()) { fontSize = it }
        foregroundButtons = paletteRow("رنگ متن", foregrounds.map { it.name }.toMutableList()) { foreground = it }
        backgroundButtons = paletteRow("پس‌زمینه", backgrounds.map { it.name }.toMutableList()) { background = it }

        // applyTo styles the preview from the saved values, and then the size is overridden with a
        // larger base because the preview frame is short; the medium size gives 0.18 of its
        // height. Each button's selected state and spoken description are then updated to match
        // the indices.
        refresh = {
            applyTo(preview)
            preview.setFractionalTextSize(0.18f * fontSizes[fontSize].scale)
            sizeButtons.forEachIndexed { index, button ->
                button.isSelected = fontSize == index
                button.contentDescription = "اندازهٔ فونت: ${fontSizes[index].name}" +
                    if (button.isSelected) "، انتخاب شده" else ""
            }
            foregroundButtons.forEachIndexed { index, button ->
                button.isSelected = foreground == index
                button.contentDescription = "رنگ متن: ${foregrounds[index].name}" +
                    if (button.isSelected) "، انتخاب شده" else ""
            }
            backgroundButtons.forEachIndexed { index, button ->
                button.isSelected = background == index
                button.contentDescription = "پس‌زمینه: ${backgrounds[index].name}" +
                    if (button.isSelected) "، انتخاب شده" else ""
            }
        }

        val actions = ui.row()
        actions.addView(ui.action("تمام", primary = true) { dialog.dismiss() }, LinearLayout.LayoutParams(
            0, ui.dp(44), 1f))
        // The reset uses the same defaults as the getInt fallbacks.
        actions.addView(ui.action("بازگشت به پیش‌فرض") {
            foreground = 0
            background = 0
            fontSize = 1
            save()
        }, LinearLayout.LayoutParams(0, ui.dp(44), 1f).apply { marginStart = ui.dp(10) })
        root.addView(actions, ui.lp(-1, -2).apply { topMargin = ui.dp(20) })
        // Marks the current choices before the dialog first appears.
        refresh()

        dialog.setContentView(root)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.55f)
            setGravity(Gravity.CENTER)
            // Width is 480dp, capped at the screen width minus a 24dp margin per side; on a
            // 960-pixel-wide screen at density 2 that gives min(960, 864) = 864 pixels.
            setLayout(minOf(ui.dp(480), activity.resources.displayMetrics.widthPixels - ui.dp(48)), -2)
        }
        // Initial focus goes to the button of the currently selected text color.
        dialog.setOnShowListener { foregroundButtons[foreground].requestFocus() }
        return dialog
    }
}
