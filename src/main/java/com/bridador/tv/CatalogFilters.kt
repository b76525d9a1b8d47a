package com.bridador.tv

import org.json.JSONObject

/** What a catalogue shows: search, genre and country ids, sort, dubbing, subtitles, year range and minimum IMDb. */
data class CatalogFilters(
    val search: String = "",
    val genre: String = "",
    val country: String = "",
    val sort: String = "newest",
    val dubbed: Boolean = false,
    val subtitle: Boolean = false,
    val yearFrom: Int? = null,
    val yearTo: Int? = null,
    val minRating: Int = 0,
) {
    /** One for each filter chip shown as active; the sort is not counted. */
    val activeCount: Int
        get() = listOf(genre.isNotBlank(), country.isNotBlank(), minRating > 0, yearFrom != null || yearTo != null, dubbed, subtitle).count { it }

    /** Every property of the archive's component with its new value, defaults included, so a cleared filter is sent too. */
    fun updates(): JSONObject = JSONObject().put("search", search).put("genre", genre).put("country", country).put("sort", sort)
        .put("has_dubbed", dubbed).put("has_subtitle", subtitle).put("year_from", yearFrom ?: JSONObject.NULL)
        .put("year_to", yearTo ?: JSONObject.NULL).put("min_rating", minRating)
}
