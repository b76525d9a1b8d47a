package com.bridador.tv

/**
 * Reloads home in guest mode by passing asGuest as true.
 */
internal class ShowHome13Action(
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
            activity.home(magazineFocus = true)
        
    }
}
