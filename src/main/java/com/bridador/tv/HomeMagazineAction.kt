/*
 * Each call reloads home with only the magazine focus flag set; every other argument keeps its
 * default.
 */
package com.bridador.tv

/**
 * Reloads home with the magazine row focused.
 */
internal class HomeMagazineAction(
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        activity.home(magazineFocus = true)
    }
}
