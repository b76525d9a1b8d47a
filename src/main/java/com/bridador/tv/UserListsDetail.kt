/*
 * Opens the detail view for a JSON item, with a retry that reopens user lists at the saved state.
 */
package com.bridador.tv

import org.json.JSONObject

internal class UserListsDetail(
    private val activity: MainActivity,
    private val state: UserListsState,
    private val returnTo: () -> Unit
) : (JSONObject) -> Unit {
    override fun invoke(item: JSONObject) = activity.detail(item, UserListsDetailRetry(activity, state, returnTo))
}
