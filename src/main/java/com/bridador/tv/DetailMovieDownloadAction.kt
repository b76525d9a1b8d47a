/*
 * Starts a movie download from the detail page; unlike the episode action, it sets no season,
 * episode or series title, so those keep PlaybackRequest's defaults.
 */
package com.bridador.tv

import org.json.JSONObject

internal class DetailMovieDownloadAction(
    private val activity: MainActivity,
    private val path: String,
    private val data: JSONObject,
) : () -> Unit {

    override fun invoke() {
        // Movie download uses the title's own play-links path; missing year or poster become
        // empty strings.
        activity.downloadTitle(
            PlaybackRequest(
                "$path/play-links",
                activity.name(data),
                englishTitle = activity.englishName(data),
                year = data.optString("year"),
                poster = data.optString("image_poster"),
            ),
            data,
        )
    }
}
