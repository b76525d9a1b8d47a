/*
 * Function object that calls MainActivity.home when invoked, taking no arguments.
 */
package com.bridador.tv

private class BackPressedHome3(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.home()
}
