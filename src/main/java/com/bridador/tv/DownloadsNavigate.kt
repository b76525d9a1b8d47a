/*
 * Exposes the activity's navigate as a plain callback that takes a route string.
 */
package com.bridador.tv

/**
 * Route callback for the downloads page, forwarded unchanged to navigate.
 */
internal class DownloadsNavigate(
    private val activity: MainActivity,
) : (String) -> Unit {

    override fun invoke(route: String) {
        activity.navigate(route)
    }
}
