/*
 * Callback with no arguments that reloads home with no focus set.
 */
package com.bridador.tv

private class HomeRefreshAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.home()
}
