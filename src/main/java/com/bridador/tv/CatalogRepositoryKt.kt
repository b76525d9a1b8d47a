@file:JvmName("CatalogRepositoryKt")

package com.bridador.tv

import java.net.URLEncoder

internal fun canonicalGenres(
    movies: List<CatalogOption>,
    series: List<CatalogOption>,
): List<CatalogOption> {
    // The linked map keeps first-seen order; series options only fill names the movies lack.
    val byName = linkedMapOf<String, CatalogOption>()
    movies.forEach { option -> byName[option.name.trim()] = option }
    series.forEach { option -> byName.getOrPut(option.name.trim()) { option } }
    return byName.values.toList()
}

internal fun filtersForArchive(
    archiveGenres: List<CatalogOption>,
    filters: CatalogFilters,
    catalogGenres: List<CatalogOption>,
): CatalogFilters {
    // Filters are kept when no genre is set or the id already exists in the archive list.
    if (filters.genre.isBlank() || archiveGenres.any { it.id == filters.genre }) return filters
    val selected = catalogGenres.firstOrNull { it.id == filters.genre }
    val archiveId = selected?.let { source ->
        archiveGenres.firstOrNull { it.name.trim() == source.name.trim() }?.id
    }.orEmpty()
    // An id or name found in neither list yields a blank genre, which clears the filter.
    return filters.copy(genre = archiveId)
}

internal fun usesJsonCatalog(locked: Boolean, categoryId: String? = null): Boolean =
    locked || !categoryId.isNullOrBlank()

internal fun catalogQuery(
    kind: String,
    page: Int,
    filters: CatalogFilters,
    genreName: String? = null,
    categoryId: String? = null,
): String {
    // Form encoding turns a space into "+".
    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
    val values = mutableListOf("kind=$kind", "page=$page")
    fun optional(name: String, value: String?) {
        if (!value.isNullOrBlank()) values += "$name=${encode(value)}"
    }
    optional("search", filters.search)
    optional("category_id", categoryId.orEmpty())
    // genre_name is sent only when no genre id is set, so the two never appear together.
    if (filters.genre.isNotBlank()) optional("genre", filters.genre)
    else optional("genre_name", genreName.orEmpty())
    optional("country", filters.country)
    // Only "rating", or "latest_episode" for series, is sent; other sort values are dropped.
    if (filters.sort == "rating" || (kind == "series" && filters.sort == "latest_episode")) {
        optional("sort", filters.sort)
    }
    if (filters.dubbed) values += "dubbed=1"
    if (filters.subtitle) values += "subtitle=1"
    filters.yearFrom?.let { values += "year_from=$it" }
    filters.yearTo?.let { values += "year_to=$it" }
    // A zero or negative minimum rating is omitted.
    if (filters.minRating > 0) values += "min_rating=${filters.minRating}"
    return values.joinToString("&")
}
