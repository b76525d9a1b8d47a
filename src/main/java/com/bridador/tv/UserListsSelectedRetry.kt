/*
 * Reopens user lists with a shallow copy of the captured state and the same returnTo.
 */
package com.bridador.tv

internal class UserListsSelectedRetry(
    private val activity: MainActivity,
    private val state: UserListsState,
    private val returnTo: () -> Unit
) : () -> Unit {
    override fun invoke() = activity.userLists(state.copy(), returnTo)
}
