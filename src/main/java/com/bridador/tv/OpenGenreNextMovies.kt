/*
 * Applies the desired filters and genre options to the existing movie session, passing false as
 * apply's final argument.
 */
package com.bridador.tv

suspend fun openGenreNextMovies(
    repository: CatalogRepository,
    movieSession: CatalogSession,
    desired: CatalogFilters,
    genres: List<CatalogOption>
): CatalogSession = repository.apply(
    movieSession,
    desired,
    genres,
    false
)
