/*
 * Opens a related entry. Collections go to the collection view, with a back action that returns to
 * this detail page; anything else opens its own detail page.
 */
package com.bridador.tv

import org.json.JSONObject

internal class DetailRelatedAction(
    private val activity: MainActivity,
    private val item: JSONObject,
    private val returnTo: () -> Unit
) : (JSONObject) -> Unit {
    override fun invoke(related: JSONObject) {
        if (related.optString("type").equals("collection", ignoreCase = true)) {
            activity.collection(related) { activity.detail(item, returnTo) }
        } else {
            activity.detail(related, returnTo)
        }
    }
}
