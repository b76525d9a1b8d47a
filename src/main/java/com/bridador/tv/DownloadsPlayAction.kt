/*
 * Exposes the activity's play as a plain callback taking a PlaybackRequest, with no checks of its
 * own.
 */
package com.bridador.tv

/**
 * Hands a playback request chosen on the downloads page to play.
 */
internal class DownloadsPlayAction(
    private val activity: MainActivity,
) : (PlaybackRequest) -> Unit {

    override fun invoke(request: PlaybackRequest) {
        activity.play(request)
    }
}
