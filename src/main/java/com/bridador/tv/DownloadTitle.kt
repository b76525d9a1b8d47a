/*
 * Starts an offline download of a title after a chain of checks. If a download with the same
 * playback path already exists, the downloads list opens instead. Otherwise the code needs a
 * network connection and a login session before it fetches playback data. The user then picks an
 * audio stream and a quality, and the download runs in the activity's lifecycle scope. Each dialog
 * is stored in activity.downloadDialog and the launched job in activity.downloadPreparation. When
 * login is missing, either up front or as a PlaybackLoginRequired from the API, the code hands off
 * to userListsLogin with a retry object built from the same request and detail.
 */
package com.bridador.tv

import android.app.AlertDialog
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

internal suspend fun downloadTitle(
    downloads: OfflineDownloads,
    activity: MainActivity,
    request: PlaybackRequest,
    detail: JSONObject
) {
    // Already downloaded: open the downloads list instead of starting again
    if (downloads.entries().any { it.title.playback.path == request.path }) {
        activity.showDownloads()
        return
    }
    if (!OfflineNetwork.connected(activity))
        return Toast.makeText(
            activity,
            "برای شروع دانلود به اینترنت وصل شوید.",
            Toast.LENGTH_LONG
        ).show()
    if (AuthSession(activity).current() == null)
        // No session: go to login first, passing a DownloadTitleRetryFirst that carries this
        // request and detail.
        return activity.userListsLogin(DownloadTitleRetryFirst(activity, request, detail))
    try {
        val response = activity.api.playback(request.path)
        // Accepts a payload wrapped in a "data" object as well as a bare one.
        val data = response.optJSONObject("data") ?: response
        val streams = data.optJSONArray("streams")?.objects().orEmpty()
        if (streams.isEmpty())
            return Toast.makeText(activity, "لینک دانلود در دسترس نیست.", Toast.LENGTH_LONG).show()
        // A single stream skips the audio dialog and goes straight to quality selection with index
        // 0.
        if (streams.size == 1) return chooseQuality(streams, activity, downloads, request, detail, data, 0)
        activity.downloadDialog = AlertDialog.Builder(activity)
            .setTitle("صدای دانلود")
            .setItems(streams.map { it.optString("audio_label", "زبان اصلی") }
                .toTypedArray<CharSequence>()) { _, selected ->
                chooseQuality(streams, activity, downloads, request, detail, data, selected)
            }
            .setNegativeButton("انصراف", null)
            .show()
    } catch (cause: CancellationException) {
        // Rethrown so that coroutine cancellation is not swallowed by the generic Exception
        // handler below.
        throw cause
    } catch (_: PlaybackLoginRequired) {
        // Login was required by the playback call itself, so retry through the second retry
        // object.
        activity.userListsLogin(DownloadTitleRetrySecond(activity, request, detail))
    } catch (_: Exception) {
        Toast.makeText(activity, "لینک دانلود دریافت نشد. دوباره تلاش کنید.", Toast.LENGTH_LONG)
            .show()
    }
}

/**
 * Builds the quality list for the chosen stream and shows it. The user's pick is launched as a
 * download coroutine.
 */
private fun chooseQuality(
    streams: List<JSONObject>,
    activity: MainActivity,
    downloads: OfflineDownloads,
    request: PlaybackRequest,
    detail: JSONObject,
    response: JSONObject,
    selected: Int
) {
    val stream = streams[selected]
    val qualities = stream.optJSONArray("qualities")
    // Heights such as "1080p"; falls back to 720 when none can be read
    val options = (0 until (qualities?.length() ?: 0)).mapNotNull {
        qualities?.optString(it)?.removeSuffix("p")?.toIntOrNull()
    }
        .filter { it > 0 }.distinct().sortedDescending().ifEmpty { listOf(720) }
    activity.downloadDialog = AlertDialog.Builder(activity)
        .setTitle("کیفیت دانلود")
        .setItems(options
            .map { "${it}p · ${stream.optString("audio_label", "زبان اصلی")}" }
            .toTypedArray<CharSequence>()) { _, quality ->
            activity.downloadPreparation = activity.lifecycleScope.launch {
                // Passes the index into options together with the whole options list, so
                // downloadWithQuality resolves the height itself.
                activity.downloadWithQuality(downloads, request, detail, response, stream, options, quality)
            }
        }
        .setNegativeButton("انصراف", null)
        .show()
}
