/*
 * Posts the opposite of data's "is_saved" to toggle the list's saved state; a missing flag reads
 * as false, so the request saves.
 */
package com.bridador.tv

import org.json.JSONObject

internal class SaveToggleRequest(
    private val page: UserListsPage,
    private val data: JSONObject,
) : suspend () -> Unit {
    override suspend fun invoke() {
        page.api.post("user-lists/${page.state.listId}/save", JSONObject().put("saved", !data.optBoolean("is_saved")), page.token())
    }
}
