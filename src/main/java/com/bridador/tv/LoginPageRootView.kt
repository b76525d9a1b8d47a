/*
 * On the phone and code steps, digit and delete key presses become insert and erase calls on the
 * page and are consumed; every other key, and every key on other steps, goes through normal
 * dispatch.
 */
package com.bridador.tv

import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.activity.ComponentActivity

/** Root host that routes physical digit keys (top row and numpad) and delete to the phone and code steps. */
internal class LoginPageRootView(
    private val page: LoginPage,
    activity: ComponentActivity
) : FrameLayout(activity) {
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (page.step == LoginPage.Step.Phone || page.step == LoginPage.Step.Code) {
            // Key codes in each range are contiguous, so NUMPAD_7 minus NUMPAD_0 gives 7.
            val digit = when (event.keyCode) {
                in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> event.keyCode - KeyEvent.KEYCODE_0
                in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> event.keyCode - KeyEvent.KEYCODE_NUMPAD_0
                else -> null
            }
            if (digit != null || event.keyCode == KeyEvent.KEYCODE_DEL) {
                // Only key-down edits; key-up is ignored, and while busy the key is swallowed
                // without effect.
                if (event.action == KeyEvent.ACTION_DOWN && !page.busy) {
                    if (digit == null) page.erase() else page.insert(digit.toString())
                }
                // Consuming both down and up keeps these keys from reaching focused child views.
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
