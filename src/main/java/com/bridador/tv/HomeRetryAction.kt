/*
 * Holds nothing but the activity. Every press runs a fresh home call with no focus arguments.
 */
package com.bridador.tv

/**
 * Retry of a failed home load: reloads home with default arguments.
 */
internal class HomeRetryAction(
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        activity.home()
    }
}
