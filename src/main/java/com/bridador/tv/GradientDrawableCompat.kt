/*
 * Supplies a top-to-bottom poster shading gradient, and each call returns a new drawable.
 */
package com.bridador.tv

import android.graphics.drawable.GradientDrawable

internal object GradientDrawableCompat {
    fun posterShade() = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x0015171F, 0x0015171F, 0xE615171F.toInt()))
}
