package com.bridador.tv

/**
 * Reloads home filtered to the id of the captured category.
 */
internal class ShowHome11Action(
    private val activity: MainActivity,
    private val category: BrowseCategory,
) : () -> Unit {

    override fun invoke() {
            activity.home(categoryFocus = category.id)
        
    }
}
