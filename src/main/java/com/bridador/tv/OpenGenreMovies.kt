/*
 * Starts a movie catalog session by calling the repository's load with the "movies" kind.
 */
package com.bridador.tv

suspend fun openGenreMovies(repository: CatalogRepository) =
    repository.load("movies")
