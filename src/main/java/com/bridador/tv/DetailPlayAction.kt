/*
 * Starts playback of a movie-style title from its "play-links" endpoint, using the detail data for
 * its titles and year.
 */
package com.bridador.tv

import org.json.JSONObject

internal class DetailPlayAction(
    private val activity: MainActivity,
    private val path: String,
    private val item: JSONObject,
    private val data: JSONObject
) : () -> Unit {
    override fun invoke() {
        // When the detail data's English name is blank, the English name comes from the list item
        // instead.
        activity.play(
            path = "$path/play-links",
            title = activity.name(data),
            englishTitle = activity.englishName(data).ifBlank { activity.englishName(item) },
            releaseYear = data.optString("year")
        )
    }
}
