/*
 * Click callback that reopens home with collection focus on the item's id.
 */
package com.bridador.tv

import org.json.JSONObject

internal class HomeItemAction(
    private val activity: MainActivity,
    private val item: JSONObject
) : () -> Unit {
    override fun invoke() = activity.home(collectionFocus = item.optString("id"))
}
