/*
 * Builds the shared visual pieces of an account screen on top of a TvUi instance: a gradient
 * backdrop, rounded gradient panels, icon badges, focus-aware buttons, a title header with a back
 * button, and a centered message block. The panel drawable is reused by button and message. button
 * swaps it for a warm, accent-stroked variant while it holds D-pad focus. Every size passes
 * through ui.dp, so the numbers here are density-independent.
 */
package com.bridador.tv

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

/** Styled drawables and views built on [TvUi]. */
class AccountLoungeUi(private val activity: Activity) {
    val ui = TvUi(activity)
    val ivory = ui.foreground
    val muted = ui.muted
    /**
     * A light palette gets the darker tone and a dark palette the lighter one, so warm badge icons
     * keep contrast against either theme.
     */
    val copper = if (ui.palette.light) 0xFF98411E.toInt() else 0xFFFFBE9B.toInt()

    fun background() = ui.gradient(0xFF18151A.toInt(), ui.ink, 0)

    /**
     * warm picks the warmer pair of gradient stops. focused thickens the stroke from 1 to 2 dp and
     * switches it from the border colour to the accent colour. Each stop passes through
     * palette.surface before use.
     */
    fun panel(warm: Boolean = false, focused: Boolean = false) = GradientDrawable(
        GradientDrawable.Orientation.TR_BL,
        intArrayOf(
            ui.palette.surface(if (warm) 0xFF352720.toInt() else 0xFF232630.toInt()),
            ui.palette.surface(if (warm) 0xFF211E20.toInt() else 0xFF15171F.toInt())
        )
    ).apply {
        cornerRadius = ui.dp(16).toFloat()
        setStroke(ui.dp(if (focused) 2 else 1), if (focused) ui.accent else ui.border)
    }

    fun badge(kind: String, warm: Boolean = true, size: Int = 44) = ImageView(activity).apply {
        setImageDrawable(ui.icon(kind, if (warm) copper else 0xFFB2BCD6.toInt(), 22))
        // Padding is a quarter of size on every side. With the default 44 that is 11 dp around the
        // 22-unit icon. size only sets padding, so callers still give the view its own dimensions,
        // as message does with lp(44, 44).
        setPadding(ui.dp(size / 4), ui.dp(size / 4), ui.dp(size / 4), ui.dp(size / 4))
        background = ui.shape(if (warm) 0x26FF9566 else 0x208D9DC3, 0, 12)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun button(title: String, kind: String? = null, action: () -> Unit) = ui.action(title, kind) { action() }.apply {
        setTextColor(ivory)
        background = panel()
        setOnFocusChangeListener { _, focused ->
            background = panel(focused, focused)
            animate().scaleX(if (focused) 1.025f else 1f).scaleY(if (focused) 1.025f else 1f)
                .setDuration(150).start()
        }
    }

    fun header(title: String, subtitle: String, back: Button) = ui.row().apply {
        setPadding(ui.dp(32), ui.dp(24), ui.dp(32), ui.dp(16))
        addView(
            ui.column().apply {
                addView(ui.text(title, 23f, ivory, true))
                addView(
                    ui.text(subtitle, 11f, muted),
                    ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { topMargin = ui.dp(6) }
                )
            },
            ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply { weight = 1f }
        )
        // The back button gets a fixed 136×36 slot, and the weighted title column takes whatever
        // width is left.
        addView(back, ui.lp(136, 36))
    }

    fun message(title: String, body: String, kind: String, action: Button? = null) = ui.column().apply {
        gravity = Gravity.CENTER
        setPadding(ui.dp(24), ui.dp(32), ui.dp(24), ui.dp(32))
        setBackground(panel())
        addView(badge(kind), ui.lp(44, 44))
        addView(
            ui.text(title, 20f, ivory, true).apply { gravity = Gravity.CENTER },
            ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = ui.dp(16) }
        )
        addView(
            ui.text(body, 12f, muted).apply {
                gravity = Gravity.CENTER
                setLineSpacing(ui.dp(4).toFloat(), 1f)
            },
            ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = ui.dp(10) }
        )
        // The action button is added only when one is supplied, so a message with no action ends
        // at the body text.
        action?.let { addView(it, ui.lp(168, 38).apply { topMargin = ui.dp(20) }) }
    }
}
