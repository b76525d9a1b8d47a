/*
 * Holds only the activity reference. Each call runs showHistory once more, and nothing is kept
 * between calls.
 */
package com.bridador.tv

/**
 * Action that rebuilds the history page by calling showHistory again.
 */
internal class HistoryReloadAction(
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        activity.showHistory()
    }
}
