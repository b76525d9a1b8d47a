/*
 * Derives display strings for a home hero item from the item JSON and an optional details JSON.
 * Every field lookup goes through value, which returns the first trimmed value that is not empty
 * and not "null". Rating, year and genres prefer details over the item, and metadata joins the
 * type label, year and genres while skipping blanks.
 */
package com.bridador.tv

import java.util.Locale
import org.json.JSONObject

object HomeHeroContent {
    /**
     * Keys are tried in the order given, so artwork uses bg_poster unless it is empty.
     */
    fun value(item: JSONObject, vararg keys: String): String {
        for (name in keys) {
            val value = item.optString(name).trim()
            if (value.isNotEmpty() && value != "null") return value
        }
        return ""
    }

    /**
     * For example, type "Serie" with id 42 gives "series:42"; a missing id leaves nothing after
     * the colon.
     */
    fun key(item: JSONObject): String {
        val kind = if (series(item)) "series" else "movie"
        return kind + ":" + value(item, "id")
    }

    fun series(item: JSONObject): Boolean =
        value(item, "type").lowercase(Locale.ROOT) in listOf("series", "serie")

    fun artwork(item: JSONObject): String =
        value(item, "bg_poster", "image_background", "image", "image_poster")

    /**
     * Takes the first of details, then item, whose rating parses as a number in (0, 10]; values
     * such as "0" or "N/A" are skipped, giving an empty string if none qualify.
     */
    fun rating(item: JSONObject, details: JSONObject?): String =
        listOfNotNull(details, item)
            .map { value(it, "imdb_rating", "imdb") }
            .firstOrNull { rating -> rating.toDoubleOrNull()?.let { it > 0.0 && it <= 10.0 } == true }
            .orEmpty()

    fun year(item: JSONObject, details: JSONObject?): String =
        details?.let { value(it, "year") }.orEmpty().ifEmpty { value(item, "year") }

    fun genres(item: JSONObject, details: JSONObject?): String {
        // A genres array in details replaces the item's array entirely, even when it is empty;
        // entries may be objects with "name" or plain strings, and the first two kept are joined.
        val array = details?.optJSONArray("genres") ?: item.optJSONArray("genres") ?: return ""
        return (0 until array.length()).mapNotNull { index ->
            val genre = array.optJSONObject(index)?.let { value(it, "name") }
                ?: array.optString(index)
            genre.takeIf { it.isNotBlank() && it != "null" }
        }.take(2).joinToString("، ")
    }

    fun metadata(item: JSONObject, details: JSONObject?): String =
        listOf(
            if (series(item)) "سریال" else "فیلم",
            RailCaption.fa(year(item, details)),
            genres(item, details)
        )
            .filter(String::isNotBlank)
            .joinToString("   •   ")
}
