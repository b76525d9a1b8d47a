/*
 * Invoking this callback returns the held activity to home().
 */
package com.bridador.tv

private class OpenAccountGoHome2(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.home()
}
