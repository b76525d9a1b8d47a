/*
 * Applies the current catalogue filters again with only the genre replaced by the chosen value.
 */
package com.bridador.tv

internal class GenreFilterListener(private val page: CatalogPage, private val current: CatalogFilters) : (String) -> Unit {
    override fun invoke(it: String) {
        page.apply(current.copy(genre = it))
    }
}
