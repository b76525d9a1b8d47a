package com.bridador.tv

/**
 * Reloads home with the fixed category id "all" as filter.
 */
internal class ShowHome12Action(
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
            activity.home(categoryFocus = "all")
        
    }
}
