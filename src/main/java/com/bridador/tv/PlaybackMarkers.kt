/*
 * Parses a stream's skip, intro and outro segments into millisecond TimeRanges and answers
 * position queries against them. from drops segments that have no start or end, use non-numeric
 * values, start below zero or end no later than they start. Inactive skip segments are also
 * dropped. Skip segments are sorted by start, so autoSkipTarget can follow chained segments in one
 * pass.
 */
package com.bridador.tv

import org.json.JSONObject

class PlaybackMarkers(
    val skipSegments: List<TimeRange>, val intro: TimeRange?, val outro: TimeRange?,
) {
    enum class Prompt { Intro, Outro }

    fun hidesPreview(positionMs: Long): Boolean = skipSegments.any { it.contains(positionMs) }

    /** Follows chained skip segments; returns the last end reached, or null if none applies. */
    fun autoSkipTarget(positionMs: Long): Long? {
        var target = positionMs; var changed = false
        for (segment in skipSegments) {
            // Each segment is tested against the target as it stands after earlier jumps. If a
            // later segment contains the previous end, the jump carries on to that segment's end.
            if (!segment.contains(target)) continue
            target = segment.endMs
            changed = true
        }
        return target.takeIf { changed }
    }

    /** Intro takes precedence over outro. */
    fun prompt(
        positionMs: Long,
        introDismissed: Boolean,
        outroDismissed: Boolean,
    ): Prompt? = when {
        intro?.contains(positionMs) == true && !introDismissed -> Prompt.Intro
        outro?.contains(positionMs) == true && !outroDismissed -> Prompt.Outro
        else -> null
    }

    companion object {
        val empty = PlaybackMarkers(emptyList(), null, null)

        fun from(stream: JSONObject?): PlaybackMarkers {
            if (stream == null) return empty
            val ranges = stream.optJSONArray("skip_segments")?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    val segment = array.optJSONObject(index) ?: return@mapNotNull null
                    // Entries that are not objects, or are inactive, are skipped.
                    range(segment).takeIf { segment.isActive() }
                }
            }.orEmpty().sortedBy(TimeRange::startMs)
            return PlaybackMarkers(
                ranges,
                stream.optJSONObject("intro_segment")?.let(::range),
                stream.optJSONObject("outro_segment")?.let(::range),
            )
        }

        /**
         * A missing, null or unrecognised active value counts as active. Numbers are active unless
         * zero, and strings are active unless "0" or "false" in any letter case.
         */
        private fun JSONObject.isActive(): Boolean = when (val raw = if (has("active")) opt("active") else true) {
            null, JSONObject.NULL -> true
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> raw != "0" && !raw.equals("false", true)
            else -> true
        }

        private fun range(segment: JSONObject?): TimeRange? {
            if (segment == null || !segment.has("start") || !segment.has("end")) return null
            val start = segment.millis("start") ?: return null
            val end = segment.millis("end") ?: return null
            return TimeRange(start, end).takeIf { it.startMs >= 0L && it.endMs > it.startMs }
        }

        /**
         * Treats the value as seconds, possibly fractional, so 12.5 becomes 12500. Non-finite
         * values are rejected.
         */
        private fun JSONObject.millis(name: String): Long? =
            when (val raw = opt(name)) {
                is Number -> raw.toDouble()
                is String -> raw.toDoubleOrNull()
                else -> null
            }?.takeIf { it.isFinite() }?.let { (it * 1000).toLong() }
    }
}
