/*
 * Returns to user lists with the state and returnTo held from before creation.
 */
package com.bridador.tv

internal class UserListsCreatedRetry(
    private val activity: MainActivity,
    private val state: UserListsState,
    private val returnTo: () -> Unit
) : () -> Unit {
    override fun invoke() = activity.userLists(state, returnTo)
}
