/*
 * Photo dialog over a shared index box. D-pad left and right move the index within the photo list
 * and call openGalleryRender with the same picture, counter and button boxes. Paging by key
 * therefore changes the same index that every other holder of the box sees.
 */
package com.bridador.tv

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Gallery dialog that also pages photos with the left and right D-pad keys.
 */
class GalleryDialog(
    private val index: Ref.IntRef,
    private val photos: List<JSONObject>,
    private val page: DetailPage,
    private val picture: ImageView,
    private val counter: TextView,
    private val previous: Ref.ObjectRef<Button>,
    private val next: Ref.ObjectRef<Button>,
    activity: Activity,
) : Dialog(activity) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Black backing behind the photo.
        window?.setBackgroundDrawableResource(android.R.color.black)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only left and right are handled here; all other keys keep the default dialog handling.
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT)
            // Other keys, back included, reach Dialog's own handling.
            return super.onKeyDown(keyCode, event)
        // D-pad left moves to the next photo, right to the previous one
        val direction = if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) 1 else -1
        // Clamped to the photo range: with 5 photos, LEFT on index 4 stays at 4.
        index.element = (index.element + direction).coerceIn(0, photos.lastIndex)
        // Rerenders even at either end, where the clamp left the index unchanged.
        openGalleryRender(page, photos, index, picture, counter, previous, next)
        // Marks the key handled so it goes no further.
        return true
    }
}
