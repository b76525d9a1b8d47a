package com.bridador.tv

import org.json.JSONObject

private class DetailEpisodePlayAction(
    private val activity: MainActivity,
    private val path: String,
    private val item: JSONObject,
    private val data: JSONObject
) : (Int, Int, String) -> Unit {
    override fun invoke(season: Int, episode: Int, _episodeName: String) {
        // Season and episode go into the play-links path as given, and the episode name is unused.
        // Title and series name both come from data.
        activity.play(
            path = "$path/seasons/$season/episodes/$episode/play-links",
            title = activity.name(data),
            englishTitle = activity.englishName(data).ifBlank { activity.englishName(item) },
            year = data.optString("year"),
            seriesName = activity.name(data),
            seasonNumber = season,
            episodeNumber = episode,
            seriesImage = data.optString("image_poster")
        )
    }
}
