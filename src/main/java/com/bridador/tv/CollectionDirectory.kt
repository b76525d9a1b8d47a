/*
 * Keeps the collection objects whose "name" or "name_en" contains the search text, then sorts them
 * by item count, by name or by id. Every order breaks ties by id, highest first.
 */
package com.bridador.tv

import java.text.Collator
import java.util.Locale
import org.json.JSONObject

object CollectionDirectory {
    /**
     * Lowercases the text and maps Arabic yeh and kaf letters to their Persian forms. Runs of
     * whitespace, zero-width non-joiners and LTR/RTL marks become one space, Arabic diacritics are
     * dropped, and the ends are trimmed, so the query and the names compare in the same form.
     */
    fun normalized(value: String): String = value.lowercase()
        .replace('ي', 'ی').replace('ى', 'ی')
        .replace('ك', 'ک')
        .replace(Regex("[\\s\\u200c\\u200e\\u200f]+"), " ")
        .replace(Regex("[\\u064b-\\u065f\\u0670]"), "")
        .trim()

    fun select(items: List<JSONObject>, search: String, sort: String): List<JSONObject> {
        // Only the first 100 characters of the search are used; an empty result keeps every item.
        val query = normalized(search.take(100))
        val filtered = items.filter { item ->
            query.isEmpty() || normalized(item.optString("name")).contains(query) ||
                normalized(item.optString("name_en")).contains(query)
        }
        val idOrder = compareByDescending<JSONObject> { it.optLong("id") }
        return when (sort) {
            "count" -> filtered.sortedWith(
                compareByDescending<JSONObject> { it.optInt("items_count") }
                    .then(idOrder)
            )
            "name" -> {
                // Names are normalized before the Persian collator compares them, so spelling
                // variants sort together.
                val collator = Collator.getInstance(Locale("fa"))
                filtered.sortedWith(Comparator<JSONObject> { a, b ->
                    collator.compare(normalized(a.optString("name")), normalized(b.optString("name")))
                }.then(idOrder))
            }
            else -> filtered.sortedWith(idOrder)
        }
    }
}
