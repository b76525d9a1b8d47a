/*
 * Sends a DELETE for the page's current list, authorized with the page's token.
 */
package com.bridador.tv

internal class DeleteListRequest(private val page: UserListsPage) : suspend () -> Unit {
    override suspend fun invoke() {
        page.api.delete("user-lists/${page.state.listId}", page.token())
    }
}
