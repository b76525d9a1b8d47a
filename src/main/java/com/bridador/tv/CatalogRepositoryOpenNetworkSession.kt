/*
 * Chooses how a network session opens: the JSON remote path from page 1, the combined genre
 * session, or a single-kind load optionally narrowed to a named genre.
 */
package com.bridador.tv

internal suspend fun CatalogRepository.openNetworkSession(kind: String, categoryId: String?, filters: CatalogFilters, genreName: String?): CatalogSession {
    require(kind == "movies" || kind == "series" || kind == "genre")
    return if (usesJsonCatalog(!token().isNullOrBlank(), categoryId)) {
        remote(kind, filters, genreName, 1, emptyList(), categoryId)
    } else if (kind == "genre") {
        openGenre(filters, genreName)
    } else {
        val loaded = load(kind)
        val target = genreName?.let { name ->
            loaded.genres.firstOrNull { it.name.trim() == name.trim() }?.id
        }
        val targetFilters = if (target == null) filters else filters.copy(genre = target)
        // Default filters return the loaded session as is and skip the update call.
        if (targetFilters == CatalogFilters()) loaded else update(loaded, targetFilters, false)
    }
}
