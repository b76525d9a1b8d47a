package com.bridador.tv

import kotlin.math.ceil

/**
 * Axis and tick policy for daily watch minutes.
 */
object WatchTrend {
    /** One day's date and watch minutes. */
    data class Point(val date: String, val minutes: Double)

    /**
     * A week with no watch time still gets a readable scale of 4.
     */
    fun axisMax(peak: Double): Int {
        /**
         * No watch time still gets a readable scale of 4 rather than a zero-height axis.
         */
        if (peak <= 0.0) return 4
        val step = step(peak)
        /**
         * Rounds the peak up to a whole step; for example, peak 23 gives step 5 and a maximum of
         * 25.
         */
        return (ceil(peak / step).toInt() * step).coerceAtLeast(step)
    }

    /**
     * Gridlines from zero to the axis maximum; the step is doubled until there are at most nine
     * intervals. The maximum itself is always included.
     */
    fun ticks(peak: Double): List<Int> {
        val max = axisMax(peak)
        var step = step(peak)
        // For example, peak 19 gives a maximum of 20 and step 2, which is ten intervals, so the
        // step doubles to 4.
        while (max / step > 9) step *= 2
        // The maximum is appended because the range stops before it.
        val lower = (0..<max step step).toMutableList().apply { add(max) }
        return lower.distinct()
    }

    /**
     * Up to four points are all labelled; more get the first, middle and last.
     */
    fun labelIndexes(count: Int): List<Int> = when {
        count <= 0 -> emptyList()
        count == 1 -> listOf(0)
        count <= 4 -> (0 until count).toList()
        else -> listOf(0, count / 2, count - 1).distinct()
    }

    private fun step(peak: Double): Int = when {
        peak <= 20.0 -> 2
        peak <= 60.0 -> 5
        peak <= 180.0 -> 10
        else -> 30
    }
}
