/*
 * Opens the artist view for a chosen person, with a back action that reopens this item's detail
 * page.
 */
package com.bridador.tv

import org.json.JSONObject

internal class DetailPersonAction(
    private val activity: MainActivity,
    private val item: JSONObject,
    private val returnTo: () -> Unit
) : (JSONObject) -> Unit {
    override fun invoke(person: JSONObject) {
        activity.artist(person, { activity.detail(item, returnTo) })
    }
}
