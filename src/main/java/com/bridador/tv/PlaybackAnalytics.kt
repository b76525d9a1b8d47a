/*
 * Reports at most one START and one COMPLETE per attempt, and at most one ERROR until playing or
 * retry clears it. seekedBeforeEnd reopens a completed attempt so it can report both again.
 */
package com.bridador.tv

/** Player-event deduplication. */
class PlaybackAnalytics(private val emit: (Action, String?) -> Unit) {
    enum class Action(val reportName: String) { START("Start"), COMPLETE("Complete"), ERROR("Error") }

    var started = false
        private set
    var completed = false
        private set
    private var errorReported = false

    /** Restores attempt state; error state is not restored. */
    fun restore(started: Boolean, completed: Boolean) {
        this.started = started
        this.completed = completed
    }

    fun playing() {
        errorReported = false
        if (started) return
        started = true
        emit(Action.START, null)
    }

    fun ended() {
        if (!started || completed) return
        completed = true
        emit(Action.COMPLETE, null)
    }

    fun error(code: String) {
        if (errorReported) return
        errorReported = true
        // An error before start, or after completion, is labelled Startup.
        val phase = if (started && !completed) "During playback" else "Startup"
        emit(Action.ERROR, "$phase / $code")
    }

    fun retry() {
        errorReported = false
    }

    fun seekedBeforeEnd() {
        if (!completed) return
        started = false
        completed = false
    }
}
