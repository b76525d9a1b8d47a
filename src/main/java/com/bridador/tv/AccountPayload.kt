/*
 * Turns account JSON responses into UI models. Every parser reads the top-level data object and
 * returns null when it is absent. Fields missing from it default to blank strings, zero or false.
 * The notification and wish parsers skip array entries that are not objects or lack their required
 * keys. next_page becomes a positive page number or null. watchTime is the only helper that parses
 * nothing: it splits a minute count into a display number and a unit.
 */
package com.bridador.tv

import org.json.JSONArray
import org.json.JSONObject

/** Parses account API payloads into UI models. */
object AccountPayload {
    fun summary(json: JSONObject): AccountSummary? = json.optJSONObject("data")?.let { data ->
        val trend = data.optJSONArray("trend")?.let { values ->
            (0 until values.length()).mapNotNull { index ->
                values.optJSONObject(index)?.let { point ->
                    val date = point.text("date")
                    // Trend points with a blank date are dropped. A missing minutes value becomes
                    // 0.0.
                    if (date.isBlank()) null else WatchTrend.Point(date, point.optDouble("minutes", 0.0))
                }
            }
        }.orEmpty()
        AccountSummary(
            data.optInt("watch_minutes"),
            data.optInt("active_days"),
            data.optInt("followers"),
            data.optInt("bookmarks"),
            data.optInt("unread_notifications"),
            trend
        )
    }

    /**
     * Negative input is clamped to 0. 45 gives 45 minutes, 120 gives 2 with the hours unit, and
     * 907 gives hours 15 and remainder 7, so the value reads 15 hours and 7 with the minutes unit.
     * Numbers are formatted by RailCaption.fa.
     */
    fun watchTime(minutes: Int): WatchTimeParts {
        val total = minutes.coerceAtLeast(0)
        val hours = total / 60
        val remainder = total % 60
        return when {
            hours == 0 -> WatchTimeParts(RailCaption.fa(remainder), "دقیقه")
            remainder == 0 -> WatchTimeParts(RailCaption.fa(hours), "ساعت")
            else -> WatchTimeParts(
                "${RailCaption.fa(hours)} ساعت و ${RailCaption.fa(remainder)}",
                "دقیقه"
            )
        }
    }

    fun titles(json: JSONObject): TitlePage? = json.optJSONObject("data")?.let { data ->
        TitlePage(
            data.optJSONArray("items")?.objects().orEmpty(),
            data.page("next_page")
        )
    }

    fun bookmark(json: JSONObject): BookmarkState? = json.optJSONObject("data")?.let { data ->
        val bookmarkId = data.text("bookmark_id").ifBlank { null }
        // The item counts as bookmarked when the flag is true or when a non-blank bookmark id is
        // present.
        BookmarkState(data.optBoolean("bookmarked") || bookmarkId != null, bookmarkId)
    }

    fun savedBookmark(json: JSONObject): String? =
        json.optJSONObject("data")?.text("bookmark_id")?.ifBlank { null }

    internal fun notifications(json: JSONObject): NotificationPage? = json.optJSONObject("data")?.let { data ->
        NotificationPage(
            data.optInt("unread"),
            data.optJSONArray("items")?.let { values ->
                (0 until values.length()).mapNotNull { index ->
                    values.optJSONObject(index)?.let { item ->
                        val id = item.text("id")
                        // Notifications without an id are skipped. A blank title is replaced by a
                        // fixed default title.
                        if (id.isBlank()) null else AccountNotification(
                            id = id,
                            title = item.text("title").ifBlank { "اطلاعیه" },
                            body = item.text("body"),
                            read = item.optBoolean("read"),
                            date = item.text("date")
                        )
                    }
                }
            }.orEmpty(),
            data.page("next_page")
        )
    }

    fun wishes(json: JSONObject): TitleWishPage? = json.optJSONObject("data")?.let { data ->
        val values = data.optJSONArray("items") ?: return TitleWishPage(emptyList(), data.page("next_page"))
        TitleWishPage(
            (0 until values.length()).mapNotNull { wish(values.optJSONObject(it)) },
            data.page("next_page")
        )
    }

    fun storedWish(json: JSONObject): StoredTitleWish? = json.optJSONObject("data")?.let { data ->
        val match = data.optJSONObject("match")
        StoredTitleWish(
            data.optBoolean("available"),
            data.optBoolean("created"),
            data.text("message"),
            wish(data.optJSONObject("request")),
            match?.text("type").orEmpty(),
            match?.text("id").orEmpty(),
            match?.text("name").orEmpty()
        )
    }

    /**
     * Null input, or a blank title or id, yields null, so wishes() drops that entry.
     */
    private fun wish(json: JSONObject?): TitleWish? {
        val item = json ?: return null
        val title = item.text("title")
        val id = item.text("id")
        if (title.isBlank() || id.isBlank()) return null
        return TitleWish(
            id,
            item.text("kind_label"),
            title,
            item.text("note"),
            item.text("status_label"),
            item.text("created_at")
        )
    }

    /**
     * Missing keys and JSON null both give "". Values are trimmed, and a literal "null" string is
     * also treated as blank.
     */
    private fun JSONObject.text(key: String) =
        if (has(key) && !isNull(key)) optString(key).trim().takeUnless { it == "null" }.orEmpty() else ""

    /**
     * Missing, null, zero, negative or non-numeric values give null, because optInt returns 0 for
     * them and only positive pages are kept.
     */
    private fun JSONObject.page(key: String): Int? =
        if (has(key) && !isNull(key)) optInt(key).takeIf { it > 0 } else null
}
