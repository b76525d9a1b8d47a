/*
 * Opens the chosen user list by its id. Backing out of that list returns to the same item's detail
 * page.
 */
package com.bridador.tv

import org.json.JSONObject

internal class ShowDetailUserListSelected(
    private val activity: MainActivity,
    private val item: JSONObject,
    private val returnTo: () -> Unit,
) : (String) -> Unit {
    override fun invoke(listId: String) {
        activity.userLists( UserListsState(listId = listId), ShowDetailReturnToItem(activity, item, returnTo))
    }
}
