/*
 * Reopens the captured item's detail page with its original return action when the user leaves a
 * user list.
 */
package com.bridador.tv

import org.json.JSONObject

internal class ShowDetailReturnToItem(
    private val activity: MainActivity,
    private val item: JSONObject,
    private val returnTo: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        activity.detail(item, returnTo)
    }
}
