/*
 * A route callback: each string it receives goes unchanged to activity.navigate().
 */
package com.bridador.tv

private class OpenAccountNavigate(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(route: String) {
        activity.navigate(route)
    }
}
