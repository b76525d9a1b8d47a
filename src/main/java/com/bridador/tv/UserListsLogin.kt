/*
 * Starts user-list login, and its retry reopens user lists with the captured state and returnTo.
 */
package com.bridador.tv

internal class UserListsLogin(
    private val activity: MainActivity,
    private val state: UserListsState,
    private val returnTo: () -> Unit
) : () -> Unit {
    override fun invoke() = activity.userListsLogin(UserListsLoginRetry(activity, state, returnTo))
}
