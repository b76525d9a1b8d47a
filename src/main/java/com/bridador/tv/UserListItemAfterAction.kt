package com.bridador.tv

import org.json.JSONObject

internal class UserListItemAfterAction(
    private val direction: String,
    private val items: List<JSONObject>,
    private val index: Int,
    private val page: UserListsPage,
    private val focus: String,
    private val item: JSONObject,
) : () -> Unit {
    override fun invoke() {
        // After a removal, focus moves to the next item, else the previous one, else the add button.
        val removedNeighbor = if (direction == "remove") items.getOrNull(index + 1) ?: items.getOrNull(index - 1) else null
        // Focus is chosen from items before the mutation runs, so index still points at the
        // removed entry; other directions keep focus.
        val nextFocus = if (direction == "remove") removedNeighbor?.let { "user-list-item-${it.optString("item_id")}" } ?: "user-list-add" else focus
        page.mutate(nextFocus, block = UserListItemMutation(page, item, direction))
    }
}
