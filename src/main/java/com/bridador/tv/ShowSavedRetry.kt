/*
 * Retry callback that reopens the saved screen through MainActivity.showSaved.
 */
package com.bridador.tv

internal class ShowSavedRetry(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() = activity.showSaved()
}
