/*
 * Reload callback that asks its picker page to load again each time it is invoked.
 */
package com.bridador.tv

internal class ProfilePickerReload(private val page: ProfilePickerPage) : () -> Unit {
    override fun invoke() {
        page.load()
    }
}
