/*
 * A no-argument callback that sends the given activity to home().
 */
package com.bridador.tv

private class BackPressedGoHome4(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.home()
}
