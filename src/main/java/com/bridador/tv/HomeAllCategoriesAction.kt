/*
 * The focus target is a fixed id, so every call reloads home to the same place.
 */
package com.bridador.tv

/**
 * Reloads home with focus on the categories row's "all" link (category id "all").
 */
internal class HomeAllCategoriesAction(
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        activity.home(categoryFocus = "all")
    }
}
