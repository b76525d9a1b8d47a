/*
 * Dismissing the dialog also runs any dismiss listener set on it.
 */
package com.bridador.tv

/**
 * Closes the gallery dialog.
 */
internal class GalleryCloseAction(
    private val dialog: GalleryDialog,
) : Function0<Unit> {
    override fun invoke() {
        dialog.dismiss()
    }
}
