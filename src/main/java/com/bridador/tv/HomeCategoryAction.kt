/*
 * The category is captured at construction, so every call reloads home focused on that same
 * category id.
 */
package com.bridador.tv

/**
 * Reloads home with the captured category's card focused.
 */
internal class HomeCategoryAction(
    private val activity: MainActivity,
    private val category: BrowseCategory,
) : () -> Unit {

    override fun invoke() {
        activity.home(categoryFocus = category.id)
    }
}
