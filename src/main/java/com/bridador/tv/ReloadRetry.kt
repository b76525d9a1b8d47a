/*
 * A retry callback that reloads the page each time it is invoked.
 */
package com.bridador.tv

internal class ReloadRetry(private val page: UserListsPage) : () -> Unit {
    override fun invoke() {
        page.reload()
    }
}
