/*
 * Stateless checks for the end-credits shelf: they parse a movie id from a playback key, filter
 * candidate movies, and test whether playback has reached the outro.
 */
package com.bridador.tv

import org.json.JSONObject

internal object EndCreditsRecommendations {
    /**
     * Only a whole-key match counts, so "movies/42/play-links" gives "42" and a leading zero gives
     * null.
     */
    fun movieId(playbackKey: String): String? = Regex("movies/([1-9][0-9]*)/play-links").matchEntire(playbackKey)?.groupValues?.get(1)

    /**
     * Drops the current movie, locked items and non-numeric ids, and keeps the first item for each
     * duplicate id.
     */
    fun movies(items: List<JSONObject>, currentId: String): List<JSONObject> {
        return items
            .filter { item ->
                item.optString("type").equals("movie", ignoreCase = true) &&
                    item.optString("id").let { id -> id.matches(Regex("[1-9][0-9]*")) && id != currentId } &&
                    !item.optBoolean("locked")
            }
            .distinctBy { it.optString("id") }
    }

    fun inCredits(outro: TimeRange?, positionMs: Long, contentStarted: Boolean, showingAd: Boolean, scrubbing: Boolean): Boolean {
        return contentStarted && !showingAd && !scrubbing && outro != null && positionMs >= outro.startMs
    }
}
