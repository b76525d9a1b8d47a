/*
 * Menu action that turns subtitles off.
 */
package com.bridador.tv

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

internal class SubtitlesOff(private val player: ExoPlayer) : () -> Unit {
    override fun invoke() {
        // Clearing text overrides as well as disabling the type leaves no earlier subtitle pick in
        // place.
        val parameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
        player.trackSelectionParameters = parameters
    }
}
