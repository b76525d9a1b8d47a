/*
 * Stores playback progress per route path as JSON strings in a private preferences store. On
 * construction, it copies positive positions from the older "progress" store once, guarded by a
 * "migrated" flag. record merges a new position, timestamp, duration and card into the stored row
 * and writes it through save, and rows returns every row, newest first.
 */
package com.bridador.tv

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

internal class GuestWatchHistory(context: Context) {
    private val store = context.getSharedPreferences("guest_watch_history", Context.MODE_PRIVATE)

    init {
        // One-time copy of positive positions from the older "progress" store for recognised routes
        if (!store.getBoolean("migrated", false)) {
            val edit = store.edit()
            context.getSharedPreferences("progress", Context.MODE_PRIVATE).all.forEach { (key, value) ->
                val position = value as? Long ?: return@forEach
                if (position > 0L && (ContinueWatching.movieId(key) != null || PlayerEpisodeRoute.parse(key) != null)) {
                    edit.putString(key, JSONObject().put("position_ms", position).toString())
                }
            }
            edit.putBoolean("migrated", true).apply()
        }
    }

    fun rows(): List<Pair<String, JSONObject>> {
        // The Boolean "migrated" flag and unparsable strings are dropped here, and rows without
        // updated_at sort as 0, after dated ones.
        return store.all.mapNotNull { (path, raw) ->
            (raw as? String)?.let { runCatching { path to JSONObject(it) }.getOrNull() }
        }.sortedByDescending { (_, row) -> row.optLong("updated_at") }
    }

    fun save(path: String, row: JSONObject) {
        store.edit().putString(path, row.toString()).apply()
    }

    fun record(path: String, positionMs: Long, durationMs: Long, card: JSONObject?) {
        if (ContinueWatching.movieId(path) == null && PlayerEpisodeRoute.parse(path) == null) return
        // Starting from the stored row keeps fields not passed this time, such as an earlier card
        // or duration.
        val row = store.getString(path, null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: JSONObject()
        row.put("position_ms", positionMs.coerceAtLeast(0L))
            .put("updated_at", System.currentTimeMillis())
        // A zero or negative duration leaves any earlier value in place.
        if (durationMs > 0L) row.put("duration_ms", durationMs)
        if (card != null) row.put("card", card)
        save(path, row)
    }
}
