/*
 * Changes one list item, addressed by the page's list id and the item's "item_id".
 */
package com.bridador.tv

import org.json.JSONObject

internal class UserListItemMutation(
    private val page: UserListsPage,
    private val item: JSONObject,
    private val direction: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The value "remove" deletes the item; any other direction string is sent as a PATCH with
        // the body {"direction": direction}.
        if (direction == "remove") {
            page.api.delete("user-lists/${page.state.listId}/items/${item.optString("item_id")}", page.token())
        } else {
            page.api.patch("user-lists/${page.state.listId}/items/${item.optString("item_id")}", JSONObject().put("direction", direction), page.token())
        }
    }
}
