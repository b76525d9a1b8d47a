/*
 * Turns a catalogue link into a movies or series destination with dubbed and subtitle filter
 * flags. Any other path, or a blank or "null" link, gives no destination. The link is first
 * reduced to a leading-slash path and query.
 */
package com.bridador.tv

import java.net.URLDecoder

object CatalogLink {
    fun destination(link: String): CatalogDestination? {
        val value = link.trim()
        if (value.isBlank() || value.equals("null", ignoreCase = true)) return null
        val target = pathAndQuery(value.substringBefore('#'))
        val rawPath = target.substringBefore('?').trimEnd('/').lowercase()
        val kind = when (rawPath) {
            "/movies" -> "movies"
            "/series" -> "series"
            else -> return null
        }
        // The first occurrence of a query key wins.
        val query = target.substringAfter('?', "").split('&').mapNotNull { part ->
            if (part.isBlank()) return@mapNotNull null
            // Keys and values are percent-decoded and trimmed, and parts with a blank key are
            // dropped.
            val key = decode(part.substringBefore('=')).trim()
            if (key.isBlank()) null else key to decode(part.substringAfter('=', "")).trim()
        }.distinctBy { it.first }.toMap()
        return CatalogDestination(
            kind,
            CatalogFilters(
                dubbed = query.flagOn("has_dubbed"),
                subtitle = query.flagOn("has_subtitle")
            )
        )
    }

    /**
     * A bare key such as "has_dubbed" with no '=' yields an empty value and so counts as on. A
     * missing key gives null and counts as off.
     */
    private fun Map<String, String>.flagOn(name: String) =
        this[name]?.lowercase() in setOf("1", "true", "yes", "")

    private fun pathAndQuery(link: String): String {
        if ("://" in link) return "/" + link.substringAfter("://").substringAfter('/', "")
        return if (link.startsWith("/")) link else "/$link"
    }

    /**
     * Malformed escapes such as "%zz" make the decoder throw, and the raw text is kept instead.
     */
    private fun decode(value: String) =
        try {
            URLDecoder.decode(value, Charsets.UTF_8.name())
        } catch (e: IllegalArgumentException) {
            value
        }
}
