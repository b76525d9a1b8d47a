/*
 * After login, reopens the detail page for the captured item, keeping its original return action.
 */
package com.bridador.tv

import org.json.JSONObject

internal class ShowDetailLoginReturn(
    private val activity: MainActivity,
    private val item: JSONObject,
    private val returnTo: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        activity.detail(item, returnTo)
    }
}
