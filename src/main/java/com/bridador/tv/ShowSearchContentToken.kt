/*
 * Supplies the activity's current content token, possibly null, on each call.
 */
package com.bridador.tv

internal class ShowSearchContentToken(
    private val activity: MainActivity
) : () -> String? {
    override fun invoke() = activity.contentToken()
}
