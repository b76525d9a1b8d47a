/*
 * Shows user lists for a fresh state whose creator is the id, and retrying restores the prior
 * state and returnTo.
 */
package com.bridador.tv

internal class UserListsCreate(
    private val activity: MainActivity,
    private val state: UserListsState,
    private val returnTo: () -> Unit
) : (String) -> Unit {
    override fun invoke(id: String) = activity.userLists(
        UserListsState(creator = id),
        UserListsCreatedRetry(activity, state, returnTo)
    )
}
