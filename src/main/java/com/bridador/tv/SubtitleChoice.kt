/*
 * Menu action that picks one subtitle track and also makes its language the preferred text
 * language.
 */
package com.bridador.tv

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

internal class SubtitleChoice(
    private val player: ExoPlayer,
    private val format: Format,
    private val activity: PlayerActivity,
    private val group: Tracks.Group,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        // The preference is stored before the explicit pick, so later selections can fall back to
        // that language.
        val parameters = player.trackSelectionParameters.buildUpon()
            .setPreferredTextLanguage(format.language)
            .build()
        player.trackSelectionParameters = parameters
        // The track itself is picked through the activity, by group and index.
        activity.selectTrack(C.TRACK_TYPE_TEXT, group, index)
    }
}
