/*
 * A callback that reopens a title's detail page, built from request.titleItem(), passing returnTo
 * and resume through to showDetail.
 */
package com.bridador.tv

internal class OpenPlaybackLoginDetail(
    private val activity: MainActivity,
    private val request: PlaybackRequest,
    private val returnTo: () -> Unit,
    private val resume: PlaybackRequest
) : () -> Unit {
    override fun invoke() {
        activity.showDetail(request.titleItem(), returnTo, resume)
    }
}
