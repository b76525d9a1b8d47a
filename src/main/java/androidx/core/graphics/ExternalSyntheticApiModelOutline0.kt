/*
 * Groups static helpers, exposed to Java through @JvmStatic, that each hand their arguments to one
 * platform constructor or getter and return the result; noOp is the exception and does nothing.
 */
package androidx.core.graphics

import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.media.session.MediaSession
import android.os.Bundle
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentDialog

object ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun createShortcutBuilder(context: Context?, shortcutId: String?): ShortcutInfo.Builder? {
        return ShortcutInfo.Builder(context, shortcutId)
    }

    @JvmStatic
    fun newJobWorkItem(intent: Intent?): JobWorkItem? {
        return JobWorkItem(intent)
    }

    @JvmStatic
    fun createMediaSession(context: Context?, tag: String?, sessionInfo: Bundle?): MediaSession? {
        // All three arguments, nulls included, go unchanged to the MediaSession constructor.
        return MediaSession(context, tag, sessionInfo)
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun obtainBackDispatcher(componentDialog: ComponentDialog): OnBackInvokedDispatcher? {
        // The result is declared nullable but comes straight from the dialog.
        return componentDialog.getOnBackInvokedDispatcher()
    }
}
