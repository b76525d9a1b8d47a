package com.bridador.tv

/**
 * This adapts navigate into a String callback bound to receiver.
 */
internal class NotificationsPageNavigateRef(private val receiver: MainActivity) : (String) -> Unit {
    override fun invoke(p1: String) = receiver.navigate(p1)
}
