/*
 * Applies the desired filters and genre options to the existing series session, passing false as
 * apply's final argument.
 */
package com.bridador.tv

suspend fun openGenreNextSeries(
    repository: CatalogRepository,
    seriesSession: CatalogSession,
    desired: CatalogFilters,
    genres: List<CatalogOption>
): CatalogSession = repository.apply(
    seriesSession,
    desired,
    genres,
    false
)
