/*
 * Half-open interval: (1000, 2000) contains 1999 but not 2000.
 */
package com.bridador.tv

data class TimeRange(val startMs: Long, val endMs: Long) {
    operator fun contains(positionMs: Long) = positionMs in startMs until endMs
}
