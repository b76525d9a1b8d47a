/*
 * Pages a genre session's movie and series halves concurrently in the caller's scope, then merges
 * both results with the session's existing items.
 */
package com.bridador.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.moreNetworkMerge(
    repository: CatalogRepository,
    session: CatalogSession,
    movies: CatalogSession,
    series: CatalogSession
): CatalogSession {
    val nextMovies = async {
        moreNetworkNextMovies(repository, movies)
    }
    val nextSeries = async {
        moreNetworkNextSeries(repository, series)
    }
    return repository.merge(nextMovies.await(), nextSeries.await(), session.items)
}
