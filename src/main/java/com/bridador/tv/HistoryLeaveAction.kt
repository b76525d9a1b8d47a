/*
 * A stored callback that holds only the activity. Each call runs one more home reload.
 */
package com.bridador.tv

/**
 * Leaves the history page by reloading home with default arguments.
 */
internal class HistoryLeaveAction(
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        activity.home()
    }
}
