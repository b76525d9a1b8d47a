/*
 * Builds a genre catalog session by loading the movie and series catalogs concurrently and merging
 * their genre lists. It then resolves the requested genre name to an id and fetches the next movie
 * and series pages concurrently with that filter. Both results are merged through the repository.
 */
package com.bridador.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun CoroutineScope.openGenreSession(
    repository: CatalogRepository,
    genreName: String?,
    filters: CatalogFilters,
): CatalogSession = coroutineScope {
    val moviesDeferred = async { openGenreMovies(repository) }
    val seriesDeferred = async { openGenreSeries(repository) }
    val movies = moviesDeferred.await()
    val series = seriesDeferred.await()
    val genres = canonicalGenres(movies.genres, series.genres)
    // Resolve the genre id by its trimmed name, falling back to the filter's own genre
    val genreId = genreName
        ?.let { name -> genres.firstOrNull { it.name.trim() == name.trim() }?.id }
        .orEmpty()
        .ifBlank { filters.genre }
    // A blank id keeps the caller's filters unchanged; otherwise only the genre field is replaced.
    val genreFilters = if (genreId.isBlank()) {
        filters
    } else {
        filters.copy(genre = genreId)
    }
    val nextMoviesDeferred = async {
        openGenreNextMovies(repository, movies, genreFilters, genres)
    }
    val nextSeriesDeferred = async {
        openGenreNextSeries(repository, series, genreFilters, genres)
    }
    val nextMovies = nextMoviesDeferred.await()
    repository.merge(nextMovies, nextSeriesDeferred.await())
}
