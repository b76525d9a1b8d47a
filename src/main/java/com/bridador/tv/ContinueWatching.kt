package com.bridador.tv

import org.json.JSONObject

/** Resume-shelf eligibility and account-aware selection. */
object ContinueWatching {
    const val LIMIT = 8

    /** Eligible while something was watched and less than 93% of the duration is done. */
    fun eligible(watchedSeconds: Long, durationSeconds: Long) =
        watchedSeconds > 0 && durationSeconds > 0 &&
            watchedSeconds.toDouble() / durationSeconds < 0.93

    fun eligible(item: JSONObject): Boolean {
        if (item.optBoolean("complete")) return false
        val watched = item.optLong("watched_seconds")
        val remaining = item.optLong("remaining_seconds")
        // Duration is watched plus remaining, so 930 watched and 70 remaining gives 0.93 and is
        // excluded.
        return watched > 0 && remaining > 0 && eligible(watched, watched + remaining)
    }

    /** Extracts the movie id from a `movies/<id>/play-links` path. */
    fun movieId(path: String) = Regex("^movies/([1-9][0-9]*)/play-links$").matchEntire(path)?.groupValues?.get(1)

    /** Adds a `progress_label` caption from the shared formatter. */
    fun caption(item: JSONObject) =
        item.apply { put("progress_label", WatchHistoryCaption.label(
            optInt("progress"), optInt("remaining_seconds"), optInt("watched_seconds"), false)) }

    /**
     * Without a token, returns the local rows. Otherwise merges eligible, non-duplicate
     * history rows page by page until LIMIT is reached or no new page follows.
     */
    suspend fun load(
        token: String?,
        local: suspend () -> List<JSONObject>,
        history: suspend (page: Int, token: String) -> TitlePage,
    ): List<JSONObject> {
        // A blank token counts as signed out and returns the local rows.
        val session = token?.takeIf(String::isNotBlank) ?: return local()
        val rows = mutableListOf<JSONObject>()
        var requested = 1
        val seen = mutableSetOf(requested)
        var page = history(requested, session)
        while (true) {
            page.items.filter(::eligible).forEach { row ->
                val duplicate = rows.any {
                    it.optString("type") == row.optString("type") &&
                        it.optString("id") == row.optString("id")
                }
                if (!duplicate) rows.add(caption(row))
            }
            val next = page.nextPage
            // A nextPage already requested ends the loop, so history that repeats or cycles page
            // numbers cannot loop forever.
            if (next == null || rows.size >= LIMIT || !seen.add(next)) break
            requested = next
            page = history(requested, session)
        }
        // One page can push rows past LIMIT, so the result is cut back here.
        return rows.take(LIMIT)
    }
}
