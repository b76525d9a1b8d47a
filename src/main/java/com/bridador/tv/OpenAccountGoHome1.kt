/*
 * A callback whose only job is calling home() on the held activity.
 */
package com.bridador.tv

private class OpenAccountGoHome1(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.home()
}
