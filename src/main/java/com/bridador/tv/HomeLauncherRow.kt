/*
 * Pushes the activity's current sliders to the launcher row through HomeChannel.publish.
 */
package com.bridador.tv

import android.util.Log
import java.util.concurrent.CancellationException

internal suspend fun MainActivity.publishLauncherRow() {
    // Rethrow cancellation; other exceptions only log, so a launcher failure never
    // reaches the caller.
    try {
        // Passes the application context, not the activity.
        HomeChannel.publish(applicationContext, sliders)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.w("HomeChannel", "Cannot update launcher row", error)
    }
}
