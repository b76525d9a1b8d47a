/*
 * Wraps a list JSON object as a no-argument callback that passes its id field to open.
 */
package com.bridador.tv

import org.json.JSONObject

/**
 * Opens the list by its id field.
 */
internal class UserListOpenAction(
    private val open: (String) -> Unit,
    private val list: JSONObject,
) : Function0<Unit> {
    override fun invoke() {
        open(list.optString("id"))
    }
}
