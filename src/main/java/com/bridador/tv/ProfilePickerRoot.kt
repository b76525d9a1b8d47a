/*
 * Root layout of the profile picker that captures digit and delete keys while the page is in code
 * entry. Top-row and numpad digits both map to 0 to 9. A key-down adds or erases one digit unless
 * a request is busy, and every such event is consumed. All other keys, and all keys outside code
 * entry, go to normal dispatch.
 */
package com.bridador.tv

import android.view.KeyEvent
import android.widget.LinearLayout
import androidx.activity.ComponentActivity

internal class ProfilePickerRoot(private val page: ProfilePickerPage, activity: ComponentActivity) : LinearLayout(activity) {
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (page.coding) {
            val digit = when (event.keyCode) {
                in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> event.keyCode - KeyEvent.KEYCODE_0
                in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> event.keyCode - KeyEvent.KEYCODE_NUMPAD_0
                else -> null
            }
            if (digit != null || event.keyCode == KeyEvent.KEYCODE_DEL) {
                if (event.action == KeyEvent.ACTION_DOWN && !page.busy) {
                    // Delete is the only non-digit key reaching here, so a null digit means erase.
                    if (digit == null) page.eraseCode() else page.insertCode(digit.toString())
                }
                // رویدادهای تکرار و رهاسازی کلید هم مصرف می‌شوند
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
