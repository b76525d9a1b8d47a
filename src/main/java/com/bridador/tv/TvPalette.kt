/*
 * Supplies a dark or light color set for a screen and remaps colors designed for dark mode so they
 * read in light mode: surface() handles backgrounds and text() handles text, and both return their
 * input unchanged when dark.
 */
package com.bridador.tv

import android.app.Activity
import android.graphics.Color

class TvPalette(activity: Activity) {
    /**
     * A PlayerActivity host always gets the dark set, whatever the setting.
     */
    val light = activity !is PlayerActivity && UserSettings(activity).lightMode
    val ink = if (light) 0xFFF4F5F8.toInt() else 0xFF08090D.toInt()
    val panel = if (light) 0xFFFFFFFF.toInt() else 0xFF14161F.toInt()
    val foreground = if (light) 0xFF202431.toInt() else 0xFFFFFFFF.toInt()
    val muted = if (light) 0xFF606777.toInt() else 0xFF999CA9.toInt()
    val border = if (light) 0xFFD4D8E2.toInt() else 0xFF2A2D39.toInt()

    fun surface(color: Int): Int {
        if (!light || Color.alpha(color) == 0) return color
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // Only dark, moderately saturated colors become pale tints; for example, a value of .2
        // becomes 1 - .06 = .94.
        if (hsv[2] > .45f || hsv[1] > .75f) return color
        hsv[1] *= .22f
        hsv[2] = (1f - hsv[2] * .3f).coerceIn(.86f, .99f)
        return Color.HSVToColor(Color.alpha(color), hsv)
    }

    fun text(color: Int): Int {
        if (!light || color == foreground || color == muted) return color
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        return if (hsv[1] > .35f) color else if (hsv[2] > .88f) foreground else muted
    }
}
