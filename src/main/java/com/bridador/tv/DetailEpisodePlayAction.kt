/*
 * Callback that plays one episode of a series. It fills in the titles, year and poster from the
 * detail data.
 */
package com.bridador.tv

import org.json.JSONObject

internal class DetailEpisodePlayAction(
    private val activity: MainActivity,
    private val path: String,
    private val item: JSONObject,
    private val data: JSONObject
) : (Int, Int, String) -> Unit {
    override fun invoke(season: Int, episode: Int, _episodeName: String) {
        // For example, path "p" with season 2 and episode 5 requests
        // "p/seasons/2/episodes/5/play-links". The episode name argument is not used.
        activity.play(
            path = "$path/seasons/$season/episodes/$episode/play-links",
            title = activity.name(data),
            englishTitle = activity.englishName(data).ifBlank { activity.englishName(item) },
            releaseYear = data.optString("year"),
            seriesTitle = activity.name(data),
            seasonNumber = season,
            episodeNumber = episode,
            poster = data.optString("image_poster")
        )
    }
}
