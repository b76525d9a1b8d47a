/*
 * Reopens user lists at the captured state, keeping the same returnTo callback.
 */
package com.bridador.tv

internal class UserListsDetailRetry(
    private val activity: MainActivity,
    private val state: UserListsState,
    private val returnTo: () -> Unit
) : () -> Unit {
    override fun invoke() = activity.userLists(state, returnTo)
}
