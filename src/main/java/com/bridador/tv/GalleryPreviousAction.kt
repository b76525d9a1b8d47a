/*
 * Moves a photo gallery one step back. It lowers the shared Ref.IntRef index and hands the same
 * view state as the forward step to openGalleryRender, which draws the page again.
 */
package com.bridador.tv

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Steps the gallery back one photo.
 */
internal class GalleryPreviousAction(
    private val index: Ref.IntRef,
    private val page: DetailPage,
    private val photos: List<JSONObject>,
    private val picture: ImageView,
    private val counter: TextView,
    private val previous: Ref.ObjectRef<Button>,
    private val next: Ref.ObjectRef<Button>,
) : Function0<Unit> {
    override fun invoke() {
        // Clamped at 0, so on the first photo the index stays 0 and only the view is redrawn.
        index.element = (index.element - 1).coerceAtLeast(0)
        // Both button references are passed, so the render call can reach the button for either
        // direction.
        openGalleryRender(page, photos, index, picture, counter, previous, next)
    }
}
