/*
 * Starts a series catalog session by calling the repository's load with the "series" kind.
 */
package com.bridador.tv

suspend fun openGenreSeries(repository: CatalogRepository) =
    repository.load("series")
