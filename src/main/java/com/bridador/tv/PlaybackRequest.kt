/*
 * Describes one playback target, either a movie play-links path or an episode route, with display
 * and analytics metadata, and converts it between JSON strings and player intents. encode and
 * decode share the same keys. fromPlayer builds JSON from intent extras and reuses decode, so both
 * routes pass the same path check. titlePath and titleItem derive the title-level item from the
 * path.
 */
package com.bridador.tv

import android.content.Intent
import org.json.JSONObject

data class PlaybackRequest(
    val path: String,
    val title: String,
    val englishTitle: String = "",
    val year: String = "",
    val seriesTitle: String = "",
    val season: Int = 0,
    val episode: Int = 0,
    val poster: String = "",
    val requestedAt: Long = 0L,
    val searchId: Long = 0L
) {
    val titlePath: String
        get() = PlayerEpisodeRoute.parse(path)?.seriesPath ?: path.removeSuffix("/play-links")

    fun titleItem(): JSONObject {
        val titlePath = titlePath
        return JSONObject()
            .put("type", if (titlePath.startsWith("series/")) "series" else "movie")
            .put("id", titlePath.substringAfter('/'))
            .put("name", seriesTitle.ifBlank { title })
            .put("name_en", englishTitle)
            .put("year", year)
    }

    fun encode(): String =
        JSONObject().put("path", path).put("title", title).put("englishTitle", englishTitle)
            .put("year", year).put("seriesTitle", seriesTitle).put("season", season)
            .put("episode", episode).put("poster", poster).put(REQUESTED_AT, requestedAt)
            .put(SEARCH_ID, searchId).toString()

    companion object {
        const val LOGIN_EXTRA = "playback_login"
        const val RETURN_EXTRA = "playback_return"
        const val REQUESTED_AT = "analytics_requested_at"
        const val SEARCH_ID = "analytics_search_id"

        fun decode(raw: String?): PlaybackRequest? {
            return try {
                // Null input returns null at once; invalid JSON throws and is turned into null
                // below.
                val value = JSONObject(raw ?: return null)
                // getString throws when path is absent, which also ends in null.
                val key = value.getString("path")
                // A movie id must be a positive number with no leading zero; any other path must
                // parse as an episode route.
                if (!Regex("^movies/[1-9][0-9]*/play-links$").matches(key) && PlayerEpisodeRoute.parse(key) == null) return null
                PlaybackRequest(
                    key,
                    value.optString("title"),
                    value.optString("englishTitle"),
                    value.optString("year"),
                    value.optString("seriesTitle"),
                    value.optInt("season"),
                    value.optInt("episode"),
                    value.optString("poster"),
                    value.optLong(REQUESTED_AT),
                    value.optLong(SEARCH_ID)
                )
            } catch (_: Throwable) {
                null
            }
        }

        // A missing key extra puts null, which leaves no path in the JSON, so decode returns null.
        fun fromPlayer(intent: Intent): PlaybackRequest? = decode(
            JSONObject()
                .put("path", intent.getStringExtra("key"))
                .put("title", intent.getStringExtra("title") ?: "")
                .put("englishTitle", intent.getStringExtra("title_en") ?: "")
                .put("year", intent.getStringExtra("year") ?: "")
                .put("seriesTitle", intent.getStringExtra("series_title") ?: "")
                .put("season", intent.getIntExtra("season_number", 0))
                .put("episode", intent.getIntExtra("episode_number", 0))
                .put("poster", intent.getStringExtra("continue_poster") ?: "")
                .put(REQUESTED_AT, intent.getLongExtra(REQUESTED_AT, 0L))
                .put(SEARCH_ID, intent.getLongExtra(SEARCH_ID, 0L))
                .toString()
        )
    }
}
