/*
 * Converts home slide JSON into launcher channel cards and turns card deep links back into a kind
 * and numeric id. Both directions use the same id rule, so any link parsed here names a title that
 * could have been built as a card.
 */
package com.bridador.tv

import org.json.JSONObject
import java.net.URI

internal object HomeChannelContent {
    /**
     * Only the first 10 slides are considered, so dropped slides still count toward that limit;
     * duplicates are removed after mapping, keeping the first card for each key.
     */
    fun cards(slides: List<JSONObject>): List<HomeChannelCard> = slides.take(10).mapNotNull { slide ->
        val id = slide.optString("id")
        val kind = when (slide.optString("type").lowercase()) { "series", "serie" -> "series"; "movie" -> "movie"; else -> null } ?: return@mapNotNull null
        // A title equal to the literal text "null" is treated as absent.
        val title = listOf(slide.optString("name"), slide.optString("title")).firstOrNull { it.isNotBlank() && it != "null" } ?: return@mapNotNull null
        val poster = slide.optString("bg_poster")
        if (!id.validId() || !poster.httpImage()) null else HomeChannelCard(id, kind, title, poster)
    }.distinctBy { it.key }

    // Accepts only links of the form bridador://title/{movie|series}/{id}.
    fun destination(link: String?): Pair<String, String>? = runCatching {
        val uri = URI(link ?: return null)
        if (uri.scheme != "bridador" || uri.rawAuthority != "title" || uri.query != null || uri.fragment != null) return null
        val parts = uri.rawPath.split('/')
        // A raw path such as "/movie/42" splits into "", "movie", "42", so exactly three parts are
        // required.
        if (parts.size != 3 || parts[1] !in listOf("movie", "series") || !parts[2].validId()) null else parts[1] to parts[2]
    }.getOrNull()

    /**
     * Rejects zero and leading zeros; toLongOrNull also rejects digit strings too long for a Long.
     */
    private fun String.validId() = matches(Regex("[1-9][0-9]*")) && toLongOrNull() != null
    private fun String.httpImage() = runCatching { val uri = URI(this); uri.scheme in listOf("https", "http") && !uri.host.isNullOrBlank() }.getOrDefault(false)
}
