/*
 * Shows the selected list from page 1 by copying the state with the new listId, and retrying
 * restores the unselected state.
 */
package com.bridador.tv

internal class UserListsSelect(
    private val activity: MainActivity,
    private val state: UserListsState,
    private val returnTo: () -> Unit
) : (String) -> Unit {
    override fun invoke(id: String) = activity.userLists(
        state.copy(listId = id, page = 1),
        UserListsSelectedRetry(activity, state, returnTo)
    )
}
