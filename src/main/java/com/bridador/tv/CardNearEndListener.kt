/*
 * Forwards only true near-end signals from the card list to the page's loader.
 */
package com.bridador.tv

internal class CardNearEndListener(private val page: CatalogPage) : (Boolean) -> Unit {
    override fun invoke(nearEnd: Boolean) {
        if (nearEnd) page.loadIfNearEnd()
    }
}
