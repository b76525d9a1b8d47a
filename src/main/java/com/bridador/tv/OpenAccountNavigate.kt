package com.bridador.tv

/**
 * Forwards the route string unchanged to activity.navigate; nothing is checked here.
 */
private class OpenAccountNavigate(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(p1: String) {
        activity.navigate(p1)
    }
}
