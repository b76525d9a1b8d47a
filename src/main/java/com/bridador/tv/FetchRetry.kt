/*
 * Refetches after an error, clearing the session when the message contains the given phrase.
 */
package com.bridador.tv

internal class FetchRetry(private val e: Exception, private val page: CatalogPage, private val more: Boolean) : () -> Unit {
    override fun invoke() {
        if (e.message?.contains("نشست منقضی شده") == true) page.state.session = null
        page.fetch(more && page.state.session != null)
    }
}
