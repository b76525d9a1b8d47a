/*
 * The clock runs only between native_start and native_pause or native_stop, and each pause banks
 * the running span in playedMs. flush zeroes the count and, while playing, restarts it.
 */
package com.bridador.tv

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The host's audio output plays in time, as a device's does: its play head follows the clock while
 * playing, never past what was written. (Robolectric's own counts every written frame as played, so
 * a clip ends as soon as it is read and playback never passes its middle while playing.)
 */
@Implements(AudioTrack::class)
class TimedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playedMs = 0L
    private var startedAt = -1L

    private fun elapsedMs() = playedMs + if (startedAt < 0) 0 else SystemClock.elapsedRealtime() - startedAt

    @Implementation protected fun native_start() { startedAt = SystemClock.elapsedRealtime() }

    @Implementation protected fun native_pause() { playedMs = elapsedMs(); startedAt = -1 }

    @Implementation protected fun native_stop() = native_pause()

    @Implementation override fun flush() { super.flush(); playedMs = 0; if (startedAt >= 0) startedAt = SystemClock.elapsedRealtime() }

    /**
     * For example, at 8000 Hz, 1.5 s of play gives 12,000 frames, unless fewer were written.
     */
    @Implementation override fun getPlaybackHeadPosition(): Int =
        minOf(super.getPlaybackHeadPosition().toLong(), elapsedMs() * track.sampleRate / 1000).toInt()
}
