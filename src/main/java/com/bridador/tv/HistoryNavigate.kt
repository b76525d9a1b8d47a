/*
 * Wraps the activity so the history page can be given a plain route callback. Each call navigates
 * exactly once.
 */
package com.bridador.tv

/**
 * Route callback for the history page, forwarded unchanged to navigate.
 */
internal class HistoryNavigate(
    private val activity: MainActivity,
) : (String) -> Unit {

    override fun invoke(route: String) {
        activity.navigate(route)
    }
}
