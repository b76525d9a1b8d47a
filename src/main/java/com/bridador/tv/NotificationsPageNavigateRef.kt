/*
 * Function object that passes each route string on to the activity's navigate.
 */
package com.bridador.tv

internal class NotificationsPageNavigateRef(private val receiver: MainActivity) : (String) -> Unit {
    override fun invoke(route: String) = receiver.navigate(route)
}
