package com.bridador.tv

/**
 * Action that reloads home with default arguments, no category or guest flag.
 */
internal class ShowHome14HomeAction(
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        activity.home()
    }
}
