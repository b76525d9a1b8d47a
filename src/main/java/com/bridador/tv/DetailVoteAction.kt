/*
 * The kind is fixed at creation, while the page's busy flag and handler are read at every press.
 */
package com.bridador.tv

/**
 * Sends the vote kind to the page's reaction handler.
 */
internal class DetailVoteAction(
    private val page: DetailPage,
    private val kind: String,
) : Function0<Unit> {
    override fun invoke() {
        // No vote is sent while a reaction is busy or no handler is set.
        if (!page.reactionBusy) page.reactionHandler?.invoke(kind)
    }
}
