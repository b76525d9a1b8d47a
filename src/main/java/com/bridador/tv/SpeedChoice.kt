/*
 * Menu action that sets the player's playback speed.
 */
package com.bridador.tv

import androidx.media3.exoplayer.ExoPlayer

internal class SpeedChoice(private val player: ExoPlayer, private val value: Float) : () -> Unit {
    override fun invoke() { player.setPlaybackSpeed(value) }
}
