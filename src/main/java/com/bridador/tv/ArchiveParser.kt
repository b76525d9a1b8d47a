/*
 * Turns archive HTML into title objects, reads the page's total count and the filter options from
 * a component-state snapshot, and merges newly loaded pages into what is already listed. Titles
 * are keyed everywhere by type and id. items() drops repeats within one page, and merged() drops
 * repeats across pages with that same key.
 */
package com.bridador.tv

import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * Reads the site's movies and series archive pages and their update answers: each title card is an
 * `article.title-card` holding a link to /movies/{id} or /series/{id}, its poster `img`, and the
 * texts `.title-name`, `.title-en`, `.title-year`, `.title-imdb`, with `.badge-dubbed` and
 * `.badge-subtitle` when they apply; the total count is the `data-total` of the list.
 */
object ArchiveParser {
    /**
     * Relative hrefs and image srcs are resolved against [base] by absUrl. A card is skipped when
     * it has no link, or when its path (query dropped) does not end in /movies/ or /series/ and an
     * id without a leading zero. For example, /series/42/?page=2 gives id 42 and type series.
     * Missing texts become empty strings.
     */
    fun items(html: String, kind: String, base: String): List<JSONObject> =
        Jsoup.parse(html, base).select("article.title-card").mapNotNull { card ->
            val link = card.selectFirst("a[href]")?.absUrl("href") ?: return@mapNotNull null
            val match = Regex("/(movies|series)/([1-9][0-9]*)/?$").find(link.substringBefore('?')) ?: return@mapNotNull null
            fun text(selector: String) = card.selectFirst(selector)?.text()?.trim().orEmpty()
            JSONObject().put("id", match.groupValues[2]).put("type", if (match.groupValues[1] == "series") "series" else "movie")
                .put("name", text(".title-name")).put("name_en", text(".title-en"))
                .put("image", card.selectFirst("img")?.absUrl("src").orEmpty()).put("year", text(".title-year"))
                .put("imdb_rating", text(".title-imdb")).put("has_dubbed", card.selectFirst(".badge-dubbed") != null)
                .put("has_subtitle", card.selectFirst(".badge-subtitle") != null)
        }.distinctBy { "${it.optString("type")}:${it.optString("id")}" }

    /** The overall count shown on the page, never below [fallback]. */
    fun total(html: String, fallback: Int): Int =
        maxOf(Jsoup.parse(html).selectFirst("[data-total]")?.attr("data-total")?.trim()?.toIntOrNull() ?: 0, fallback)

    /** The genre or country choices of the component's state, its array tuples unwrapped. */
    fun options(snapshot: String, key: String): List<CatalogOption> {
        // A parse failure or a missing data key gives an empty list. Entries that are not objects
        // after unwrapping are dropped, and a missing name turns into the text null and is
        // filtered out.
        val value = runCatching { JSONObject(snapshot).getJSONObject("data").opt(key) }.getOrNull() ?: return emptyList()
        val list = unwrap(value) as? JSONArray ?: return emptyList()
        return (0 until list.length()).mapNotNull { (unwrap(list.get(it)) as? JSONObject) }
            .map { CatalogOption(unwrap(it.opt("id")).toString(), unwrap(it.opt("name")).toString().trim()) }
            .filter { it.name.isNotBlank() && it.name != "null" }
    }

    /** [previous] unchanged, then the new titles of [first] and [second] taken in turn, each once. */
    fun merged(first: List<JSONObject>, second: List<JSONObject>, previous: List<JSONObject>): List<JSONObject> {
        fun key(item: JSONObject) = "${item.optString("type")}:${item.optString("id")}"
        val seen = previous.map(::key).toMutableSet()
        // Takes the two lists index by index, so first [a1,a2,a3] and second [b1] give a1, b1, a2,
        // a3.
        val turns = (0 until maxOf(first.size, second.size)).flatMap { listOfNotNull(first.getOrNull(it), second.getOrNull(it)) }
        // seen.add returns false for a key already present, so titles already in previous, or
        // repeated later, are dropped and the first occurrence wins.
        return previous + turns.filter { seen.add(key(it)) }
    }

    /** Livewire keeps arrays as [value, {"s":"arr"}]. */
    private fun unwrap(value: Any?): Any? =
        if (value is JSONArray && value.length() == 2 && value.optJSONObject(1)?.has("s") == true) unwrap(value.get(0)) else value
}
