/*
 * Shows a modal notice without a title bar for a locked card. It is a centred panel with a
 * heading, a width-limited explanation and one primary button that dismisses it. Focus starts on
 * that button.
 */
package com.bridador.tv

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.Window

/** Tells why a locked card doesn't open: the title is outside the active profile's age range. */
object AgeRestrictionDialog {
    fun show(ui: TvUi, anchor: View) {
        val dialog = Dialog(ui.activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val box = ui.column().apply {
            gravity = Gravity.CENTER_HORIZONTAL; setPadding(ui.dp(28), ui.dp(24), ui.dp(28), ui.dp(20)); background = ui.shape(ui.panel, ui.border, 16)
            addView(ui.text("خارج از محدوده سنی", 20f, bold = true))
            addView(ui.text("این عنوان برای رده سنی پروفایل فعلی در دسترس نیست. برای تماشا پروفایل دیگری را انتخاب کنید.", 13f, ui.muted),
                ui.lp(420, -2).apply { topMargin = ui.dp(10) })
        }
        val close = ui.action("باشه", "close", primary = true) { dialog.dismiss() }
        box.addView(close, ui.lp(140, 38).apply { topMargin = ui.dp(18) })
        dialog.setContentView(box)
        // Runs on every dismissal, whether by the button or the back key, so D-pad focus returns
        // to the card that opened the notice.
        dialog.setOnDismissListener { anchor.requestFocus() }
        dialog.show()
        close.requestFocus()
    }
}
