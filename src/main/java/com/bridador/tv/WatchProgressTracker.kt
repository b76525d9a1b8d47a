package com.bridador.tv

import org.json.JSONArray
import org.json.JSONObject

const val WATCH_BATCH_INTERVAL_MS = 30_000L

/**
 * Periodic watch-progress signal. Pure logic, no Android/Handler dependencies, so it
 * unit-tests on a plain JVM; [schedule] and [sender] inject the actual timer and send call
 * at the wiring site.
 */
class WatchProgressTracker(
    private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    private val batchSize: Int = 10,
    private val maxRetries: Int = 3,
    private val retryDelayMs: Long = 5_000,
    private val schedule: (delayMs: Long, action: () -> Unit) -> Unit,
    private val sender: (batch: List<WatchSample>, useBeacon: Boolean, onResult: (ok: Boolean) -> Unit) -> Unit
) {
    private val pending = ArrayList<WatchSample>()
    private var lastTrackedTime = 0
    private var sending = false
    private var retryCount = 0
    private var closed = false

    /** Mid-playback position tick (recorded only on new multiples of 5 seconds). */
    fun onPosition(second: Int) {
        // Only multiples of 5 beyond the last recorded tick count; seeking back does not lower
        // lastTrackedTime, so earlier ticks are skipped.
        if (second > lastTrackedTime && second % 5 == 0) {
            record(second)
            lastTrackedTime = second
        }
    }

    // Seeks are recorded at any second and leave lastTrackedTime unchanged.
    fun onSeek(second: Int) = record(second)

    /** Flush what's already accumulated (normal flush). */
    fun onPause() = flush(leaving = false)

    /** Final sample, then flush (normal). */
    fun onComplete(durationSeconds: Int) {
        record(durationSeconds)
        flush(leaving = false)
    }

    /** Periodic tick from the repeating interval. */
    fun onInterval() = flush(leaving = false)

    /** Closes the tracker and sends the final flush without retries. */
    fun onLeave() {
        // Set before flushing so the failure path skips retries and record ignores later samples.
        closed = true
        flush(leaving = true)
    }

    private fun record(second: Int) {
        if (second < 0 || closed) return
        pending.add(WatchSample(second, nowSeconds()))
        if (pending.size >= batchSize) flush(leaving = false)
    }

    private fun flush(leaving: Boolean) {
        // One batch is in flight at a time; samples recorded meanwhile wait for the next flush.
        if (pending.isEmpty() || sending) return
        sending = true
        val batch = pending.toList()
        pending.clear()
        // The leaving flag becomes useBeacon for the final send.
        sender(batch, leaving) { ok ->
            sending = false
            if (ok) {
                retryCount = 0
            } else if (!leaving && !closed && retryCount < maxRetries) {
                retryCount += 1
                pending.addAll(0, batch) // requeue at the head, preserving order
                // Linear backoff: with the defaults, retries wait 5, 10 and 15 seconds.
                schedule(retryDelayMs * retryCount) { flush(leaving = false) }
                return@sender
            } else {
                // The batch is dropped; the next one starts with all its retries.
                retryCount = 0
            }
            // once closed, flush anything that landed in the queue behind this batch.
            if (closed && pending.isNotEmpty()) flush(leaving = true)
        }
    }
}

/** The episode itself, or the data's "movie" object, as a watch target; null without a positive id. */
fun watchTarget(data: JSONObject, episode: Boolean): WatchTarget? {
    val source = if (episode) data else data.optJSONObject("movie")
    // The id is read as text and parsed; a missing or non-numeric id yields null.
    val id = source?.optString("id")?.toIntOrNull() ?: return null
    if (id <= 0) return null
    return WatchTarget(if (episode) "Episode" else "Movie", id)
}

fun watchBatchPayload(target: WatchTarget, samples: List<WatchSample>): JSONObject {
    val array = JSONArray()
    for (sample in samples) {
        array.put(
            JSONObject().put("content_type", target.contentType)
                .put("content_id", target.contentId).put("second_seen", sample.secondSeen)
                .put("timestamp", sample.timestamp)
        )
    }
    return JSONObject().put("batch", array).put("device", "android_tv")
}
