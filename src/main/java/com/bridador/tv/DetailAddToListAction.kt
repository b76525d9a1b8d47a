/*
 * Handles the add-to-list press by sending a typed copy of the title's data to the list picker, or
 * through login first when there is no session.
 */
package com.bridador.tv

import androidx.lifecycle.lifecycleScope
import org.json.JSONObject

internal class DetailAddToListAction(
    private val data: JSONObject,
    private val activity: MainActivity,
    private val item: JSONObject,
    private val returnTo: () -> Unit,
) : () -> Unit {

    /**
     * The type is judged from item, not from data.
     */
    override fun invoke() {
        // Copy data so adding "type" leaves the shared detail JSON unchanged.
        val payload = JSONObject(data.toString())
            .put("type", if (activity.isSeries(item)) "series" else "movie")
        // Without a session, park the title until login, then reopen this detail page.
        if (AuthSession(activity).current() == null) activity.userListsLogin {
            activity.pendingUserListTitle = payload
            activity.detail(item, returnTo)
        } else activity.userListDialog = UserListForms.picker(activity, activity.lifecycleScope, activity.api, payload)
    }
}
