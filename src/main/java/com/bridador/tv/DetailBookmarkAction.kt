/*
 * Wraps the bookmark-login prompt for one item as a Boolean callback that always returns false.
 */
package com.bridador.tv

import org.json.JSONObject

internal class DetailBookmarkAction(
    private val activity: MainActivity,
    private val item: JSONObject,
    private val returnTo: () -> Unit
) : () -> Boolean {
    override fun invoke(): Boolean {
        activity.promptBookmarkLogin(item, returnTo)
        return false
    }
}
