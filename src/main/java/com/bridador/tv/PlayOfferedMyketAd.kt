/*
 * Fetches an ad on demand during playback, waiting at most five seconds. If the same stream is
 * still playing undisturbed, it saves the player's state and passes the ad to startAd. A missing
 * ad shows a short toast instead.
 */
package com.bridador.tv

import android.widget.Toast

import androidx.media3.exoplayer.ExoPlayer

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun PlayerActivity.playOfferedMyketAd(
    scope: CoroutineScope,
    p: ExoPlayer,
    selectedStream: Int
) {
    val ad = try {
        withTimeoutOrNull(5_000) {
            requestAd()
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Other request failures are recorded in adReport when one exists and are treated as no
        // ad.
        adReport?.record(AdFailure.code(error))
        null
    }

    // Only show the ad if playback is still the same, running and undisturbed.
    if (
        !scope.isActive ||
        player !== p ||
        streamIndex != selectedStream ||
        !contentStarted ||
        !p.isPlaying ||
        settingsDialog != null ||
        errorDialog != null ||
        seekPreview.isScrubbing
    ) {
        // Leaves silently, even when an ad arrived, so a changed or paused session is not
        // interrupted.
        return
    }

    if (ad == null) {
        Toast.makeText(
            this,
            R.string.player_ad_unavailable,
            Toast.LENGTH_SHORT
        ).show()

        return
    }

    // Snapshots the position, play state, speed and track selection before startAd runs.
    position = p.currentPosition
    playing = p.playWhenReady
    speed = p.playbackParameters.speed
    trackParameters = p.trackSelectionParameters

    // Persists the position under key; apply writes asynchronously.
    prefs.edit()
        .putLong(key, position)
        .apply()

    startAd(ad)
}
