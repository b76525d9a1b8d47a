/*
 * Moves a photo gallery one step forward. It raises the index held in a Ref.IntRef, which every
 * holder of the same reference sees, then passes all the view state to openGalleryRender so the
 * picture, the counter and both buttons are drawn again from the new index.
 */
package com.bridador.tv

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Steps the gallery forward one photo.
 */
internal class GalleryNextAction(
    private val index: Ref.IntRef,
    private val photos: List<JSONObject>,
    private val page: DetailPage,
    private val picture: ImageView,
    private val counter: TextView,
    private val previous: Ref.ObjectRef<Button>,
    private val next: Ref.ObjectRef<Button>,
) : Function0<Unit> {
    override fun invoke() {
        // Clamped at the last index: with 4 photos, index 3 stays 3.
        index.element = (index.element + 1).coerceAtMost(photos.lastIndex)
        // The render call runs even when the index did not move, and it gets both button
        // references so it can update either one.
        openGalleryRender(page, photos, index, picture, counter, previous, next)
    }
}
