/*
 * Starts a download of one series episode, building the request from the detail data and from the
 * title path given at creation.
 */
package com.bridador.tv

import org.json.JSONObject

internal class DetailEpisodeDownloadAction(
    private val activity: MainActivity,
    private val path: String,
    private val data: JSONObject,
) : (Int, Int) -> Unit {

    /**
     * Episode download: season 2, episode 5 requests "$path/seasons/2/episodes/5/play-links";
     * series reuses the title name.
     */
    override fun invoke(season: Int, episode: Int) {
        // A missing year or image_poster reads as an empty string. The season and episode go both
        // into the path and into the request.
        activity.downloadTitle(
            PlaybackRequest(
                "$path/seasons/$season/episodes/$episode/play-links",
                activity.name(data),
                englishTitle = activity.englishName(data),
                year = data.optString("year"),
                seriesTitle = activity.name(data),
                season = season,
                episode = episode,
                poster = data.optString("image_poster"),
            ),
            data,
        )
    }
}
