/*
 * Holds the settings for this build: isMyket is false, update prompts use AppUpdatePrompt, and
 * openStorePage does nothing.
 */
package com.bridador.tv

import android.app.Activity
import androidx.activity.ComponentActivity

internal object AppDistribution {
    const val isMyket = false

    fun updatePrompt(
        activity: ComponentActivity,
        offer: UpdateOffer,
        onLater: () -> Unit,
        onInstalled: () -> Unit
    ): UpdatePrompt = AppUpdatePrompt(activity, offer, onLater, onInstalled)

    // This distribution has no store page to open.
    fun openStorePage(activity: Activity) {
    }
}
