/*
 * Pages the movie half only while hasMore holds; otherwise returns it unchanged.
 */
package com.bridador.tv

suspend fun moreNetworkNextMovies(
    repository: CatalogRepository,
    movies: CatalogSession
) = if (movies.hasMore) repository.update(movies, null, true) else movies
