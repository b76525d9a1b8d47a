/*
 * Picks the displayable sections out of a JSON payload's "data" array and works out where each
 * section's "more" action leads. sections keeps exactly the entries for which target returns
 * non-null, so both share one acceptance rule: a non-blank title and a non-empty items array.
 * target then reads the action's type and fills at most one of genre, countryId or moreLink, plus
 * the wide flag taken from the template.
 */
package com.bridador.tv

import org.json.JSONObject

object HomeSections {
    data class Target(val genre: String? = null, val countryId: String? = null, val moreLink: String? = null, val wide: Boolean = false)

    fun sections(payload: JSONObject): List<JSONObject> {
        val all = payload.optJSONArray("data") ?: return emptyList()
        return buildList {
            for (i in 0 until all.length()) {
                // Entries that are not JSON objects come back null and are skipped.
                val section = runCatching { all.optJSONObject(i) }.getOrNull() ?: continue
                if (target(section) != null) add(section)
            }
        }
    }

    fun target(section: JSONObject): Target? {
        if (section.optString("title").isBlank()) return null
        val items = runCatching { section.optJSONArray("items") }.getOrNull()
        if (items == null || items.length() == 0) return null
        val action = runCatching { section.optJSONObject("action") }.getOrNull()
        val wide = section.optString("template") == "horizontal"
        // A missing or unknown action type still returns a Target with every link null, so the
        // section is kept with no destination.
        return when (action?.optString("type")) {
            "genre" -> Target(genre = text(action.optString("genre")), wide = wide)
            "catalog" -> Target(moreLink = text(action.optString("more_info_link")), wide = wide)
            "country" -> Target(countryId = country(action.optString("country_id")), wide = wide)
            else -> Target(wide = wide)
        }
    }

    /**
     * Blank values and the literal text "null" both become null, e.g. " null " -> null, " drama "
     * -> "drama".
     */
    private fun text(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
    /**
     * A country id of "0" counts as absent, e.g. "0" -> null, " 12 " -> "12".
     */
    private fun country(value: String?): String? = text(value)?.takeIf { it != "0" }
}
