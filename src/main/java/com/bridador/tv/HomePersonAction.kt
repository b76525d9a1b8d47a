/*
 * Click callback that reopens home with artist focus on the person's id.
 */
package com.bridador.tv

import org.json.JSONObject

internal class HomePersonAction(
    private val activity: MainActivity,
    private val person: JSONObject
) : () -> Unit {
    override fun invoke() = activity.home(artistFocus = person.optString("id"))
}
