/*
 * Reads the current session's token on each call, or null when there is no current session.
 */
package com.bridador.tv

internal class ShowDetailTokenProvider(private val activity: MainActivity) : () -> String? {
    override fun invoke() = AuthSession(activity).current()?.token
}
