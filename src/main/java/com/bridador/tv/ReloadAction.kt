/*
 * A zero-argument callback that asks the page to reload each time.
 */
package com.bridador.tv

internal class ReloadAction(private val page: UserListsPage) : () -> Unit {
    override fun invoke() {
        page.reload()
    }
}
