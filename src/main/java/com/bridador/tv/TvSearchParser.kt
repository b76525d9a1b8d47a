/*
 * Turns a search response into per-kind result lists with totals, and treats an absent group as
 * empty with a total of zero.
 */
package com.bridador.tv

import org.json.JSONObject

object TvSearchParser {
    data class Result(val movies: List<JSONObject>, val series: List<JSONObject>, val artists: List<JSONObject>, val movieTotal: Int, val seriesTotal: Int, val artistTotal: Int, val collections: List<JSONObject> = emptyList(), val collectionTotal: Int = 0)

    fun parse(payload: JSONObject): Result {
        fun group(key: String): Pair<List<JSONObject>, Int> {
            val value = payload.optJSONObject(key) ?: return emptyList<JSONObject>() to 0
            val items = value.optJSONArray("items")?.objects().orEmpty()
            // The total falls back to the item count and never drops below it, so a total of 3
            // with 5 items reports 5.
            return items to value.optInt("total", items.size).coerceAtLeast(items.size)
        }
        val collections = group("collections"); val movies = group("movies"); val series = group("series"); val artists = group("artists")
        return Result(movies.first, series.first, artists.first, movies.second, series.second, artists.second, collections.first, collections.second)
    }
}
