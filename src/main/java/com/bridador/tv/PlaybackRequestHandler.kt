/*
 * Turns a playback request into streams and starts PlayerActivity. A login-required error opens
 * the login flow, and other failures are logged and rethrown. Responses with no playable streams
 * show a toast. Otherwise playback starts at once for a single stream, or after an audio-track
 * choice.
 */
package com.bridador.tv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.Toast

import java.util.concurrent.CancellationException


internal suspend fun MainActivity.playRequest(request: PlaybackRequest) {
    val (key, title, titleEn, year, seriesTitle, season, episode, continuePoster) = request
    val playback = try {
        api.playback(key)
    } catch (required: PlaybackLoginRequired) {
        openPlaybackLogin(request)
        return
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        AppAnalytics.startupError(this, key, "Online", "PLAY_LINK_REQUEST_FAILED")
        throw error
    }
    // Accepts a response wrapped in a data object as well as a bare one.
    val data = playback.optJSONObject("data") ?: playback
    val streams = data.optJSONArray("streams")?.objects() ?: emptyList()
    // Both the flag and a non-empty stream list are needed. If either is missing,
    // NO_PLAYABLE_STREAM is logged.
    if (!data.optBoolean("has_playable_content") || streams.isEmpty()) {
        AppAnalytics.startupError(this, key, "Online", "NO_PLAYABLE_STREAM")
        Toast.makeText(this, "لینک پخش در دسترس نیست", Toast.LENGTH_LONG).show()
        return
    }
    // This can run at once or later from the dialog callback, so the update and session checks
    // apply at the moment of launch.
    fun launch(index: Int) {
        if (mandatoryUpdate) return
        if (AuthSession(this).current() == null) {
            openPlaybackLogin(request)
            return
        }
        startActivity(
            Intent(this, PlayerActivity::class.java).putExtra("data", data.toString())
                .putExtra("index", index).putExtra("title", title).putExtra("title_en", titleEn).putExtra("year", year).putExtra("key", key).putExtra("continue_poster", continuePoster)
                .putExtra("series_title", seriesTitle)
                .putExtra("season_number", season).putExtra("episode_number", episode)
                .putExtra("analytics_requested_at", request.requestedAt)
                .putExtra("analytics_search_id", request.searchId)
        )
    }
    // With one stream, index 0 starts at once. With several, the dialog lists each audio_label, or
    // a fallback label, and the row picked becomes the index.
    if (streams.size == 1) launch(0)
    else AlertDialog.Builder(this).setTitle("انتخاب صدا")
        .setItems(streams.map { it.optString("audio_label", "زبان اصلی") }.toTypedArray()) { _, index -> launch(index) }.show()
}
