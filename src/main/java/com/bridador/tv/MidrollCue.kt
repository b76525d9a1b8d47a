package com.bridador.tv

/** Tracks a single midroll cue placed at the midpoint of the timeline. */
class MidrollCue(
    private val initialPositionMs: Long,
    played: Boolean = false,
) {
    var played = played
        private set

    private var armed = false
    private var initialized = false
    private var requestedThisPass = false

    // Midpoint of the timeline, or null while the duration is not usable.
    fun timeMs(durationMs: Long): Long? = durationMs.takeIf { it > 1L }?.div(2)

    fun observePosition(positionMs: Long, durationMs: Long) {
        // For example, a 600000 ms duration gives 300000; 0, 1 or negative durations give null, so
        // nothing happens.
        val midrollMs = timeMs(durationMs)
                ?: return
        // Arming is decided once, from the start position; a start at or past the midpoint stays
        // unarmed until playback moves back before it.
        if (!initialized) {
            armed = initialPositionMs < midrollMs
            initialized = true
        }
        // A position before the midpoint re-arms the cue for the next pass.
        if (positionMs < midrollMs) {
            armed = true
            requestedThisPass = false
        }
    }

    fun shouldRequest(positionMs: Long, durationMs: Long, isPlaying: Boolean): Boolean {
        observePosition(positionMs, durationMs)
        // A pass allows one request, and once the cue has played it never fires again.
        if (played || !armed || requestedThisPass) return false
        return canStart(positionMs, durationMs, isPlaying).also { if (it) requestedThisPass = true }
    }

    fun canStart(positionMs: Long, durationMs: Long, isPlaying: Boolean): Boolean {
        val midrollMs = timeMs(durationMs)
                ?: return false
        // The window runs from the midpoint up to, but not including, the end.
        return !played && isPlaying && positionMs in midrollMs until durationMs
    }

    fun markStarted() { played = true }

    /**
     * Lets the same pass request again after a failed attempt.
     */
    fun requestInterrupted() { requestedThisPass = false }
}
