/*
 * Builds user-list request paths and reads list pages and share links from responses.
 */
package com.bridador.tv

import java.net.URI
import java.net.URLEncoder
import org.json.JSONObject

object UserListPayload {
    fun data(response: JSONObject): JSONObject = response.getJSONObject("data")
    fun items(data: JSONObject): List<JSONObject> = data.optJSONArray("items")?.objects().orEmpty()
    /**
     * A missing or null next_page, or a value that is not positive, means there is no further
     * page.
     */
    fun next(data: JSONObject): Int? = if (data.isNull("next_page")) null else data.optInt("next_page").takeIf { it > 0 }

    /**
     * A listId overrides the tab, and any tab other than public or saved maps to owned, so tab "x"
     * with page 2 gives user-lists/mine?tab=owned&page=2.
     */
    fun path(state: UserListsState): String = state.listId?.let { "user-lists/$it?page=${state.page}" } ?: when (state.tab) {
        "public" -> "user-lists?page=${state.page}&sort=${state.sort}&q=${encode(state.query)}${state.creator?.let { "&creator=$it" }.orEmpty()}"
        else -> "user-lists/mine?tab=${if (state.tab == "saved") "saved" else "owned"}&page=${state.page}"
    }

    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * A link is returned only for a public list whose URL uses http or https, has a non-blank host
     * and no user info, and has a path of /lists/ followed by digits.
     */
    fun shareUrl(data: JSONObject): String? = data.takeIf { it.optString("visibility") == "public" }
        ?.optString("url")
        ?.let { runCatching { URI(it) }.getOrNull() }
        ?.takeIf { it.scheme in listOf("https", "http") && !it.host.isNullOrBlank() && it.userInfo == null && Regex("/lists/[0-9]+").matches(it.path) }
        ?.toString()
}
