/*
 * A plain function object over the activity that adds nothing before downloadExtras.
 */
package com.bridador.tv

/**
 * Forwards an offline title from the downloads page to downloadExtras.
 */
internal class DownloadsExtrasAction(
    private val activity: MainActivity,
) : (OfflineTitle) -> Unit {

    override fun invoke(title: OfflineTitle) {
        activity.downloadExtras(title)
    }
}
