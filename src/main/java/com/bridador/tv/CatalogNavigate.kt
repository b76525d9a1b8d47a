/*
 * A route callback that forwards each received string to activity.navigate().
 */
package com.bridador.tv

internal class CatalogNavigate(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(route: String) {
        activity.navigate(route)
    }
}
