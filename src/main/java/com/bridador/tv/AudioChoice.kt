/*
 * Switches playback to another stream index by replacing the player, carrying over position, play
 * state, speed and track preferences from the old one.
 */
package com.bridador.tv

internal class AudioChoice(private val index: Int, private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        // Choosing the current stream, or having no player, does nothing.
        if (index == activity.streamIndex) return
        val previous = activity.player ?: return
        val position = previous.currentPosition
        val play = previous.playWhenReady
        // Overrides are dropped since they name track groups of the old media; other preferences
        // carry over.
        val selection = previous.trackSelectionParameters.buildUpon().clearOverrides().build()
        val speed = previous.playbackParameters.speed
        activity.contentStarted = false
        activity.streamIndex = index
        activity.bindMarkers()
        // Previews are off and cleared during the swap, then pointed at the new offline or online
        // source.
        activity.seekPreview.setEnabled(false)
        activity.seekPreview.clear()
        val replacement = activity.playerForNewMedia()
        replacement.trackSelectionParameters = selection
        replacement.setMediaItem(activity.mediaItem(), position)
        replacement.setPlaybackSpeed(speed)
        activity.contentStarted = true
        replacement.prepare()
        replacement.playWhenReady = play
        activity.seekPreview.setEnabled(true)
        if (activity.offline) activity.seekPreview.setOfflineSource(activity.offlinePreview)
        else activity.seekPreview.setSource(activity.previewSource())
    }
}
