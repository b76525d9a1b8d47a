/*
 * Callback object passing each route it receives to MainActivity.navigate.
 */
package com.bridador.tv

internal class ShowSavedNavigate(
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(route: String) = activity.navigate(route)
}
