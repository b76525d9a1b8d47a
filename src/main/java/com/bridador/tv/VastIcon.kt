package com.bridador.tv

data class VastIcon(
    val imageUrl: String,
    val clickThrough: String?,
    val width: Int,
    val height: Int,
    val offsetMs: Long = 0,
    val durationMs: Long? = null,
    val viewTracking: List<String> = emptyList(),
    val clickTracking: List<String> = emptyList(),
) {
    /** Whether this icon should be displayed at the given playback position (ms). */
    fun visibleAt(positionMs: Long): Boolean {
        if (positionMs < offsetMs) return false
        // Hidden from offset plus duration onward; e.g. offset 5000, duration 3000 shows for 5000
        // through 7999 ms.
        durationMs?.let { if (positionMs - offsetMs >= it) return false }
        return true
    }
}
