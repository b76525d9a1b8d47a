package com.bridador.tv

import android.content.Context

/**
 * User's local playback/appearance settings, persisted in a private
 * SharedPreferences file.
 */
class UserSettings(context: Context) {
    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Preferred maximum video height in pixels; 0 = Auto. */
    var qualityHeight: Int
        get() = prefs.getInt(KEY_QUALITY, 0).takeIf { it in QUALITY_HEIGHTS } ?: 0
        set(value) {
            // Heights outside QUALITY_HEIGHTS throw IllegalArgumentException, so only listed steps
            // are ever stored.
            require(value in QUALITY_HEIGHTS)
            prefs.edit().putInt(KEY_QUALITY, value).apply()
        }

    /** True when the user prefers the light appearance palette. */
    var lightMode: Boolean
        get() = prefs.getBoolean(KEY_LIGHT, false)
        set(value) { prefs.edit().putBoolean(KEY_LIGHT, value).apply() }

    companion object {
        private const val FILE = "user_settings"
        private const val KEY_QUALITY = "quality_height"
        private const val KEY_LIGHT = "light_mode"
        /** Selectable quality steps: 0 (Auto) / 1080p / 720p / 480p. */
        val QUALITY_HEIGHTS = listOf(0, 1080, 720, 480)

        /**
         * Picks which available video track index matches [height],
         * or null when the exact height isn't offered or [height] is 0 (Auto).
         */
        fun preferredTrack(height: Int, availableHeights: List<Int>): Int? {
            // Height 0 never matches, so Auto always yields null; e.g. 720 against [1080, 720,
            // 480] gives index 1, the first match.
            val index = availableHeights.indexOfFirst { height > 0 && it == height }
            return if (index >= 0) index else null
        }
    }
}
