/*
 * Runs a suspending load block and turns any failure other than cancellation into a retry prompt.
 * On detail or collection screens, with a current catalog or home, or before body is set, it shows
 * a dialog that reruns the block through load. Otherwise it adds an inline message and a button
 * that goes home.
 */
package com.bridador.tv

import android.app.AlertDialog
import java.util.concurrent.CancellationException

internal suspend fun MainActivity.runLoad(block: suspend () -> Unit) {
    try {
        block()
    } catch (cause: CancellationException) {
        // Cancellation passes through so that the coroutine can stop normally.
        throw cause
    } catch (_: Exception) {
        if (screen == "detail" || screen == "collection" || currentCatalog != null || currentHome != null ||
            // lateinit check: reading an unset body throws
            try { body.let { false } } catch (_: UninitializedPropertyAccessException) { true }
        ) {
            AlertDialog.Builder(this)
                .setTitle("ارتباط برقرار نشد")
                .setMessage("اتصال اینترنت را بررسی کنید و دوباره تلاش کنید.")
                .setPositiveButton("تلاش دوباره") { _, _ -> load(block) }
                .setNegativeButton("بستن", null)
                .show()
        } else {
            // In this branch body is known to be set, so the error goes inline into the current
            // page.
            body.addView(text("ارتباط برقرار نشد. اتصال اینترنت را بررسی کنید."))
            body.addView(button("تلاش دوباره") { home() })
        }
    }
}
