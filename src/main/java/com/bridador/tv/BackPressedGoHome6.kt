/*
 * Holds the activity and, when invoked, returns it to home().
 */
package com.bridador.tv

private class BackPressedGoHome6(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.home()
}
