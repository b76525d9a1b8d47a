/*
 * Decides whether a progress tracking URL is due, using either an absolute millisecond offset or a
 * percentage of the duration.
 */
package com.bridador.tv

internal data class VastProgressTracking(
    val url: String,
    val offsetMs: Long? = null,
    val offsetPercent: Double? = null,
) {
    fun due(positionMs: Long, durationMs: Long): Boolean {
        // offsetMs wins when set; otherwise 25.0 of 8000 ms gives a 2000 ms threshold, and neither
        // usable value returns false.
        val threshold = offsetMs ?: offsetPercent?.takeIf { durationMs > 0 }?.let { percent ->
            (durationMs * percent / 100.0).toLong()
        } ?: return false
        return positionMs >= threshold
    }
}
