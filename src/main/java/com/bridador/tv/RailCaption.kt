/*
 * Builds a display caption (title, secondary English line, meta line, episode flag) from a JSON
 * catalog item. Episode items go through episode(). Other items take their title from name or else
 * title, and keep an English name only when it differs. Their meta line is an item count for
 * collections, or a kind plus year otherwise. text() treats blank values and the literal "null" as
 * empty, so missing fields drop out of the joined meta.
 */
package com.bridador.tv

import org.json.JSONObject

object RailCaption {
    data class Caption(
        val title: String,
        val english: String,
        val meta: String,
        val episode: Boolean,
    )

    fun of(item: JSONObject): Caption =
        if (item.optString("type").equals("episode", true)) {
            episode(item)
        } else {
            val title = text(item, "name").ifBlank { text(item, "title") }
            // A case-insensitive match drops the English line, e.g. name "Up" and name_en "UP"
            // give "".
            val english = text(item, "name_en").takeUnless { it.equals(title, true) }.orEmpty()
            val meta = if (item.optString("type").equals("collection", true)) {
                val count = item.optInt("items_count")
                // A zero or missing items_count gives the generic collection label instead of a
                // count.
                if (count > 0) "${fa(count)} عنوان" else "کالکشن"
            } else {
                val kind = if (item.optString("type").lowercase() in setOf("series", "serie")) {
                    "سریال"
                } else {
                    "فیلم"
                }
                // A blank year is filtered out, so a series with no year shows only the kind, with
                // no dangling separator.
                listOf(kind, fa(text(item, "year")))
                    .filter(String::isNotBlank)
                    .joinToString("  •  ")
            }
            Caption(title, english, meta, false)
        }

    /**
     * Replaces each ASCII digit with the character at the same index of the lookup string and
     * passes every other character through unchanged.
     */
    fun fa(value: Any): String =
        value.toString().map { character ->
            if (character in '0'..'9') "۰۱۲۳۴۵۶۷۸۹"[character - '0'] else character
        }.joinToString("")

    private fun episode(item: JSONObject): Caption {
        val series = text(item, "series_name")
        val english = text(item, "name_en")
        // The title falls back from series to English to name. The subtitle appears only when the
        // series name was used and the English name differs from it.
        val title = series.ifBlank { english.ifBlank { text(item, "name") } }
        val subtitle = english.takeIf { series.isNotBlank() && !it.equals(title, true) }.orEmpty()
        // Episode comes before season. Missing, null or non-positive numbers are omitted, so an
        // item with only season 2 yields just the season part.
        val placement = listOfNotNull(
            number(item, "episode_number")?.let { "قسمت ${fa(it)}" },
            number(item, "season_number")?.let { "فصل ${fa(it)}" },
        ).joinToString(" ")
        return Caption(title, subtitle, placement, true)
    }

    /**
     * Treats a literal "null" string like a missing or blank value.
     */
    private fun text(item: JSONObject, key: String): String =
        item.optString(key).trim().takeUnless { it.isBlank() || it.equals("null", true) }.orEmpty()

    private fun number(item: JSONObject, key: String): Int? =
        if (!item.has(key) || item.isNull(key)) null else item.optInt(key, 0).takeIf { it > 0 }
}
