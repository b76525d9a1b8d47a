/*
 * Applies the dubbing, subtitle and minimum-rating filters together, then one of three descending
 * orders, or keeps the input order for any other sort value; active is true when any setting
 * differs from its default.
 */
package com.bridador.tv

import org.json.JSONObject

/**
 * Filters and sorts the titles of a collection by rating, dubbing and subtitle flags.
 */
data class CollectionTitleFilters(
    val sort: String = "default",
    val minRating: Int = 0,
    val dubbed: Boolean = false,
    val subtitle: Boolean = false
) {
    val active: Boolean
        get() = sort != "default" || minRating > 0 || dubbed || subtitle

    fun select(items: List<JSONObject>): List<JSONObject> {
        // A filter whose setting is off passes every item; since an unusable rating becomes -1.0,
        // such items fail any minRating above 0.
        val filtered = items.filter { item ->
            (!dubbed || flag(item, "has_dubbed")) &&
                (!subtitle || flag(item, "has_subtitle")) &&
                (minRating == 0 || rating(item) >= minRating)
        }
        return when (sort) {
            "newest" -> filtered.sortedByDescending { it.optLong("id") }
            "rating" -> filtered.sortedByDescending { rating(it) }
            "views" -> filtered.sortedByDescending {
                // Falls back to id when sort_key is absent.
                it.optLong("sort_key", it.optLong("id"))
            }
            else -> filtered
        }
    }

    private fun rating(item: JSONObject): Double {
        // Reads imdb_rating, else imdb. Non-numeric, NaN or out-of-range values give -1.0, so
        // "8.1" yields 8.1 but "11" yields -1.0 and sorts last under "rating".
        val raw = item.optString("imdb_rating", item.optString("imdb"))
        val value = raw.toDoubleOrNull() ?: return -1.0
        return value.takeIf { it.isFinite() && it in 0.0..10.0 } ?: -1.0
    }

    /**
     * Only "1" or "true", in any letter case, counts as set; a missing key reads as empty and so
     * false.
     */
    private fun flag(item: JSONObject, key: String): Boolean = item.optString(key)
        .lowercase() in listOf("1", "true")
}
