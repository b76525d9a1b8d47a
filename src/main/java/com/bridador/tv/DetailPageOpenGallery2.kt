package com.bridador.tv

/**
 * Closes the gallery dialog.
 */
internal class DetailPageOpenGallery2(
    private val dialog: DetailPageOpenGalleryDialog1,
) : Function0<Unit> {
    override fun invoke() {
        dialog.dismiss()
    }
}
