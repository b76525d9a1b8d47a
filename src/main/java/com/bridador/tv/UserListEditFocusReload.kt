/*
 * Ignores its JSON argument, points the page focus at the list edit control, then reloads.
 */
package com.bridador.tv

import org.json.JSONObject

internal class UserListEditFocusReload(private val page: UserListsPage) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        page.state.focusId = "user-list-edit"
        page.reload()
    }
}
