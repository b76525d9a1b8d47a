/*
 * Each invocation calls downloadTitle again with the captured request and detail, so a failed
 * download can be retried as-is.
 */
package com.bridador.tv

import org.json.JSONObject

// بازامتحان دانلود همان عنوان.
internal class DownloadTitleRetrySecond(
    private val activity: MainActivity,
    private val request: PlaybackRequest,
    private val detail: JSONObject,
) : Function0<Unit>
{
    override fun invoke() { activity.downloadTitle(request, detail) }
}
