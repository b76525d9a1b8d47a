/*
 * Forwards a JSON entry's "id" string to the page's open handler.
 */
package com.bridador.tv

import org.json.JSONObject

internal class DirectoryOpenHandler(private val page: UserListsPage) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        page.onOpen(it.optString("id"))
    }
}
