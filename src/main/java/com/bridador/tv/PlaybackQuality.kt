/*
 * Turns player callbacks into quality events sent through report: a one-time viewing start,
 * request-to-start delay, failures, rebuffer counts and times, and watched-percentage milestones.
 * Callers feed playing, state, seek, pauseMedia and sample with a millisecond clock. sample fills
 * a BitSet of watched seconds that drives the milestones, while state and finishBuffer track one
 * open buffering span. watchedBits, milestoneIndex and flags export the state that restore merges
 * back in.
 */
package com.bridador.tv

import java.util.BitSet

class PlaybackQuality(private val report: (String, Float?) -> Unit) {
    /**
     * One bit per whole second of media; watchedSeconds mirrors its cardinality so milestones need
     * no recount.
     */
    private val watched = BitSet()
    /**
     * -1 means there is no trusted previous sample, so the next sample is treated as a jump.
     */
    private var lastPosition = -1L
    /**
     * Start of the open buffering span, or -1 when none is open.
     */
    private var bufferStartedAt = -1L
    private var seeking = false
    private var contentRendered = false
    private var bufferCount = 0
    private var bufferTime = 0L
    private var watchedSeconds = 0
    private var nextWholeSecond = 0
    private var milestone = 0
    private var started = false
    private var rebuffered = false
    private var failed = false
    private var matchedRequest = false
    private var startupFailed = false
    private var lastSampleAt = 0L

    /**
     * Returns true only on the first call that matches a current request, reporting the delay; for
     * example, now 5,300 and requestedAt 2,000 give 3,300.
     */
    fun playing(now: Long, requestedAt: Long): Boolean {
        contentRendered = true
        if (!started) {
            started = true
            report("Viewing Started", null)
        }
        if (matchedRequest || !currentRequest(now, requestedAt)) return false
        matchedRequest = true
        report("Requested Play Started", (now - requestedAt).toFloat())
        return true
    }

    fun state(now: Long, buffering: Boolean, ready: Boolean, playing: Boolean) {
        // Buffering during a seek is not counted as a rebuffer, and readiness ends the seek.
        if (ready) seeking = false
        if (!playing) breakProgress()
        // Only buffering after content has rendered opens a span, and repeated calls keep the
        // first start time.
        if (contentRendered && buffering && !seeking) {
            if (bufferStartedAt < 0L) bufferStartedAt = now
        } else {
            finishBuffer(now)
        }
    }

    fun seek(now: Long) {
        seeking = true
        breakProgress()
        finishBuffer(now)
    }

    fun pauseMedia(now: Long) {
        contentRendered = false
        seeking = false
        breakProgress()
        flush(now)
    }

    fun failure(now: Long, requestedAt: Long = 0L) {
        // A startup failure needs an unmatched, still-current request and is reported at most
        // once.
        if (!started && !matchedRequest && !startupFailed && currentRequest(now, requestedAt)) {
            startupFailed = true
            report("Play Request Failed", null)
        }
        if (started && !failed) {
            failed = true
            report("Viewing Failed", null)
        }
        pauseMedia(now)
    }

    fun flush(now: Long) {
        finishBuffer(now)
        // Counters reset after reporting, so each flush covers only the spans since the previous
        // one.
        if (bufferCount == 0) return
        report("Rebuffer Count", bufferCount.toFloat())
        report("Rebuffer Time", bufferTime.toFloat())
        bufferCount = 0
        bufferTime = 0L
    }

    // Marks whole seconds as watched only while playback advances continuously;
    // after a jump, counting restarts at the next whole second.
    fun sample(position: Long, duration: Long, now: Long, speed: Float) {
        if (!contentRendered) return
        // Bad durations or positions are ignored without updating the last sample.
        if (duration !in 1_000..MAX_DURATION || position !in 0L..duration) return

        var jumped = true
        val elapsed = now - lastSampleAt
        val forward = position - lastPosition
        // Playback counts as continuous only if a previous sample exists, 1 ms to 3 s passed, and
        // the position did not move back.
        if (lastPosition >= 0L && elapsed >= 1L && elapsed <= 3_000L && forward >= 0L) {
            // Allows 250 ms of slack: at 1,000 ms elapsed and speed 1, more than 1,250 ms forward
            // counts as a jump.
            jumped = forward > elapsed * speed + 250f
        }
        if (jumped) {
            // Rounds up, so position 4,200 resumes at second 5 and the partly seen second 4 is
            // skipped.
            nextWholeSecond = ((position + 999L) / 1_000L).toInt()
        } else {
            val last = (position / 1_000L).toInt()
            // Marks each second whose end was passed: from second 5 to position 7,100, seconds 5
            // and 6 are marked.
            while (nextWholeSecond < last) {
                if (!watched[nextWholeSecond]) {
                    watched.set(nextWholeSecond)
                    watchedSeconds++
                }
                nextWholeSecond++
            }
            // Integer comparison: with a 100,000 ms duration, 25 seconds give 2,500,000 on both
            // sides and reach 25%. Several milestones can fire in one sample.
            while (milestone < MILESTONES.size && watchedSeconds * 100_000L >= duration * MILESTONES[milestone]) {
                report("Watched ${MILESTONES[milestone]}%", null)
                milestone++
            }
        }
        lastPosition = position
        lastSampleAt = now
    }

    fun resetViewing() {
        watched.clear()
        watchedSeconds = 0
        milestone = 0
        started = false
        rebuffered = false
        failed = false
        // Set to true, so playing stops reporting request delay and failure stops reporting
        // startup failure until restore clears it.
        matchedRequest = true
        breakProgress()
    }

    fun restore(bits: LongArray?, index: Int, flags: Int) {
        // 676 words hold one bit per second of MAX_DURATION
        if (bits != null && bits.size <= 676L) watched.or(BitSet.valueOf(bits))
        watchedSeconds = watched.cardinality()
        // Clamped, so an index past the end just means every milestone was reported.
        milestone = index.coerceIn(0, MILESTONES.size)
        started = flags and FLAG_STARTED != 0
        rebuffered = flags and FLAG_REBUFFERED != 0
        failed = flags and FLAG_FAILED != 0
        matchedRequest = flags and FLAG_REQUESTED != 0
        startupFailed = flags and FLAG_STARTUP_FAILED != 0
    }

    fun watchedBits(): LongArray = watched.toLongArray()
    fun milestoneIndex(): Int = milestone
    /**
     * Packs the five booleans into the bits that restore reads back.
     */
    fun flags(): Int =
        (if (started) FLAG_STARTED else 0) or
            (if (rebuffered) FLAG_REBUFFERED else 0) or
            (if (failed) FLAG_FAILED else 0) or
            (if (matchedRequest) FLAG_REQUESTED else 0) or
            (if (startupFailed) FLAG_STARTUP_FAILED else 0)

    private fun breakProgress() {
        lastPosition = -1L
    }

    private fun finishBuffer(now: Long) {
        if (bufferStartedAt < 0L) return
        // A clock that moved backwards yields zero, and zero-length spans are dropped without
        // being counted.
        val duration = (now - bufferStartedAt).coerceAtLeast(0L)
        bufferStartedAt = -1L
        if (duration == 0L) return
        if (!rebuffered) {
            rebuffered = true
            report("Viewing Rebuffered", null)
        }
        bufferCount++
        bufferTime += duration
    }

    private fun currentRequest(now: Long, requestedAt: Long): Boolean {
        val age = now - requestedAt
        // Zero means there is no request; one older than an hour or in the future is not current.
        return requestedAt > 0L && age in 0..3_600_000L
    }

    companion object {
        private val MILESTONES = intArrayOf(25, 50, 75, 90)
        /**
         * Twelve hours in milliseconds, which is 43,200,000.
         */
        private const val MAX_DURATION = 12L * 60L * 60L * 1_000L
        private const val FLAG_STARTED = 1
        private const val FLAG_REBUFFERED = 2
        private const val FLAG_FAILED = 4
        private const val FLAG_REQUESTED = 8
        private const val FLAG_STARTUP_FAILED = 16
    }
}
