package com.bridador.tv

/**
 * Decides which VAST tracking events are now due given the ad's play position.
 * Events already in the fired set are never returned again.
 */
object VastProgress {
    /**
     * Returns the tracking events due at [positionMs] for an ad of [durationMs],
     * excluding any already in [fired]. durationMs <= 0 suppresses quartiles
     * (unknown length) but still emits start.
     */
    fun due(positionMs: Long, durationMs: Long, fired: Set<String>): List<String> {
        // One call can return several events, always in start-to-thirdQuartile order.
        val events = ArrayList<String>()
        // Start is due at any non-negative position, even when the duration is unknown.
        if ("start" !in fired && positionMs >= 0) events += "start"
        if (durationMs > 0) {
            // Integer division floors thresholds; e.g. durationMs 30000 gives 7500, 15000, 22500,
            // and 10 gives 2, 5, 7.
            if ("firstQuartile" !in fired && positionMs >= durationMs / 4) events += "firstQuartile"
            if ("midpoint" !in fired && positionMs >= durationMs / 2) events += "midpoint"
            if ("thirdQuartile" !in fired && positionMs >= durationMs * 3 / 4) events += "thirdQuartile"
        }
        return events
    }

    /** Returns the complete event unless it was already fired. */
    fun complete(fired: Set<String>): List<String> =
        if ("complete" in fired) emptyList() else listOf("complete")

    /** Returns the skip event unless it was already fired. */
    fun skip(fired: Set<String>): List<String> =
        if ("skip" in fired) emptyList() else listOf("skip")
}
