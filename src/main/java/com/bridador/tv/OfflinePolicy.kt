/*
 * Decides whether a request path is cacheable: the query is dropped and slashes trimmed, then
 * account/resume/ paths, play-links or preroll segments and empty segments are refused, e.g.
 * "movies//x" or an empty path, while "movies/12?x=1" passes on "movies".
 */
package com.bridador.tv

internal object OfflinePolicy {
    fun cacheable(path: String): Boolean {
        val normalized = path.substringBefore('?').trim('/')
        if (normalized.startsWith("account/resume/")) return false
        if (normalized.split('/').any { it in setOf("play-links", "preroll", "") }) return false
        return normalized.substringBefore('/') in setOf(
            "sliders",
            "content-boxes",
            "home-sections",
            "catalog",
            "movies",
            "series",
            "categories",
            "collections",
            "search",
            "genres",
            "countries",
            "country-trends",
            "user-lists",
            "account"
        )
    }
}
