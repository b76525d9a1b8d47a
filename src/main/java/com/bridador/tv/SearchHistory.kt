/*
 * Keeps search terms most-recent-first, unique ignoring case and capped at limit, and stores them
 * as a JSON array string. remember and forget return new lists. decode reapplies the same rules to
 * the stored text.
 */
package com.bridador.tv

import org.json.JSONArray

object SearchHistory {
    const val limit = 10

    fun remember(history: List<String>, raw: String): List<String> {
        val term = SiteSearch.term(raw)
        if (!SiteSearch.ready(term)) return history
        // The new term goes to the front and replaces any case-insensitive duplicate. With 10
        // entries already stored, the oldest is dropped.
        return (listOf(term) + history.filterNot { it.equals(term, ignoreCase = true) }).take(limit)
    }

    fun forget(history: List<String>, term: String): List<String> =
        history.filterNot { it.equals(term, ignoreCase = true) }

    fun encode(history: List<String>): String = JSONArray().apply {
        history.take(limit).forEach(::put)
    }.toString()

    fun decode(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        // Malformed JSON yields an empty history instead of throwing.
        val values = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val result = mutableListOf<String>()
        for (index in 0 until values.length()) {
            val term = SiteSearch.term(values.optString(index))
            // Only the first case variant is kept, and reading stops once limit terms are
            // collected.
            if (SiteSearch.ready(term) && result.none { it.equals(term, ignoreCase = true) }) result.add(term)
            if (result.size == limit) break
        }
        return result
    }
}
