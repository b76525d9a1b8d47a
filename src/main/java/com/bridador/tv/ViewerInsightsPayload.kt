/*
 * Turns a viewing insights JSON response into ViewerInsights, throwing IllegalStateException
 * unless it is a 30-day account scope in the empty or ready state. Missing text becomes empty,
 * numbers are clamped to 0..100, movie and series ratios become shares summing to 100, and genre
 * and title lists keep at most five entries.
 */
package com.bridador.tv

import org.json.JSONObject

internal object ViewerInsightsPayload {
    fun parse(json: JSONObject): ViewerInsights {
        val data = json.optJSONObject("data") ?: error("Missing viewing insights")
        check(data.optString("scope") == "account" && data.optInt("period_days") == 30)
        if (data.optString("state") == "empty") return ViewerInsights(null)
        check(data.optString("state") == "ready")
        val p = data.optJSONObject("persona") ?: error("Missing viewing persona")
        val title = p.text("title")
        val narrative = p.text("narrative")
        check(title.isNotEmpty() && narrative.isNotEmpty())
        val movie = p.number("movie_ratio")
        val series = p.number("series_ratio")
        val total = movie + series
        // Missing ratios read as zero, so this rejects a persona with no ratios and prevents
        // division by zero below.
        check(total > 0)
        val subtitle = p.text("subtitle")
        val style = p.text("style")
        // For example, movie 30 and series 10 give a total of 40, so the shares are 75 and 25.
        val movieShare = movie / total * 100
        val seriesShare = series / total * 100
        val distinct = p.optInt("distinct_titles").coerceAtLeast(0)
        // Entries with a blank name or the literal text "null" are dropped before take(5), so up
        // to five named entries remain.
        val genres = p.optJSONArray("genres")?.objects().orEmpty()
            .mapNotNull { item ->
                item.optString("name").trim().takeIf { it.isNotEmpty() && it != "null" }?.let { ViewerGenre(it, item.number("percentage")) }
            }
            .take(5)
        val titles = p.optJSONArray("top_titles")?.objects().orEmpty()
            .mapNotNull { item ->
                item.optString("name").trim().takeIf { it.isNotEmpty() && it != "null" }?.let {
                    ViewerTitle(it, item.optString("type") == "series", item.optInt("minutes").coerceAtLeast(0), item.optLong("id").coerceAtLeast(0), item.optString("image").takeIf { image -> image != "null" }.orEmpty())
                }
            }
            .take(5)
        return ViewerInsights(ViewerPersona(title, subtitle, narrative, style, movieShare, seriesShare, distinct, genres, titles))
    }

    /**
     * optString reports a JSON null as the text "null", which this maps to an empty string.
     */
    private fun JSONObject.text(key: String) = optString(key).takeIf { it != "null" }.orEmpty().trim()
    /**
     * Missing, non-numeric, NaN or infinite values become 0, and all other values are clamped to
     * 0..100.
     */
    private fun JSONObject.number(key: String) = optDouble(key, 0.0).let { if (it.isFinite()) it.coerceIn(0.0, 100.0) else 0.0 }
}
