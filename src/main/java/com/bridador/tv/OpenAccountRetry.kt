/*
 * A retry callback that calls openAccount with false each time it runs.
 */
package com.bridador.tv

private class OpenAccountRetry(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.openAccount(false)
}
