/*
 * Exposes showDownloads as a plain no-argument callback.
 */
package com.bridador.tv

/**
 * Action that rebuilds the downloads page by calling showDownloads again.
 */
internal class DownloadsReturnAction(
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        activity.showDownloads()
    }
}
