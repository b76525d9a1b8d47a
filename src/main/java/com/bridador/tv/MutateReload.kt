/*
 * A zero-argument callback that reloads the page when it is invoked.
 */
package com.bridador.tv

internal class MutateReload(private val page: UserListsPage) : () -> Unit {
    override fun invoke() = page.reload()
}
