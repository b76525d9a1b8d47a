/*
 * Parses WebVTT thumbnail tracks into start-sorted preview cues and finds the cue covering a
 * playback position. parse splits the text into blocks separated by blank lines, skips header,
 * note, style and region blocks, and turns each timing line plus the following URL line into a cue
 * resolved against the track URL. Malformed blocks are dropped instead of failing the whole parse.
 * cueAt depends on the start-time sort done in parse.
 */
package com.bridador.tv

import java.net.URI

internal class PreviewVtt private constructor(val cues: List<PreviewCue>) {
    /** Returns a copy with every cue's image URL passed through [resolve]. */
    internal fun mapImages(resolve: (String) -> String): PreviewVtt =
        PreviewVtt(cues.map { it.copy(imageUrl = resolve(it.imageUrl)) })

    /**
     * Returns null before the first cue, in gaps and at a cue's end; with cues 0–5000 and
     * 5000–10000, position 5000 gives the second cue. Among overlapping cues, only the last one to
     * start is checked.
     */
    fun cueAt(positionMs: Long): PreviewCue? {
        // Binary search for the last cue starting at or before the position.
        var low = 0
        var high = cues.lastIndex
        var index = -1
        while (low <= high) {
            val mid = (low + high) ushr 1
            if (cues[mid].startMs <= positionMs) {
                index = mid
                low = mid + 1
            } else {
                high = mid - 1
            }
        }
        val candidate = cues.getOrNull(index)
        return candidate?.takeIf { positionMs < it.endMs }
    }

    companion object {
        fun parse(text: String, sourceUrl: String): PreviewVtt {
            val source = URI(sourceUrl)
            // Strips a byte-order mark and turns CRLF and lone CR into LF, so splitting on blank
            // lines finds every block.
            val normalized = text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
            val cues = normalized.split(Regex("\n{2,}")).mapNotNull { block ->
                val lines = block.trim().lines().map(String::trim)
                val first = lines.firstOrNull() ?: return@mapNotNull null
                if (first.startsWith("WEBVTT") || first.startsWith("NOTE") ||
                    first == "STYLE" || first == "REGION") return@mapNotNull null
                val timingIndex = lines.indexOfFirst { "-->" in it }
                if (timingIndex < 0) return@mapNotNull null
                parseCue(source, lines, timingIndex)
            }.sortedBy { it.startMs }
            return PreviewVtt(cues)
        }

        private fun parseCue(source: URI, lines: List<String>, timingIndex: Int): PreviewCue? {
            val timing = lines[timingIndex].split("-->")
            val start = timing[0].timestamp() ?: return null
            // Keeps only the text before the first space, so cue settings after the end time are
            // ignored.
            val end = timing.getOrNull(1)?.trim()?.substringBefore(' ')?.timestamp() ?: return null
            if (end <= start) return null
            val payload = lines.getOrNull(timingIndex + 1)?.takeIf(String::isNotBlank) ?: return null
            return try {
                // Spaces are escaped because URI rejects them, and relative paths resolve against
                // the track URL.
                val uri = source.resolve(payload.replace(" ", "%20"))
                if (uri.scheme !in listOf("https", "http")) return null
                // A fragment must be exactly xywh=x,y,w,h with positive width and height;
                // otherwise the return exits parseCue and drops the whole cue.
                val crop = uri.rawFragment?.let { fragment ->
                    val match = Regex("^xywh=(\\d+),(\\d+),(\\d+),(\\d+)$").find(fragment)
                        ?: return null
                    val values = match.groupValues.drop(1).map(String::toInt)
                    if (values[2] <= 0 || values[3] <= 0) return null
                    PreviewCrop(values[0], values[1], values[2], values[3])
                }
                PreviewCue(start, end, uri.toASCIIString().substringBefore('#'), crop)
            } catch (_: Throwable) {
                null
            }
        }

        private fun String.timestamp(): Long? {
            val parts = trim().split(':')
            if (parts.size !in 2..3) return null
            val seconds = parts.last().toDoubleOrNull()
                ?.takeIf { it.isFinite() && it in 0.0..<60.0 } ?: return null
            val minutes = parts[parts.lastIndex - 1].toLongOrNull()
                ?.takeIf { it in 0..59 } ?: return null
            val hours = if (parts.size == 3) {
                parts[0].toLongOrNull()?.takeIf { it in 0..100_000 } ?: return null
            } else 0L
            // For example, 01:02:03.5 gives 3,600,000 + 120,000 + 3,500 = 3,723,500 ms; a two-part
            // timestamp is read as minutes and seconds.
            return hours * 3_600_000L + minutes * 60_000L + Math.round(seconds * 1_000L)
        }
    }
}
