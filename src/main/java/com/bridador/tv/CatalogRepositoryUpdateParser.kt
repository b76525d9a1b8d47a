/*
 * Turns an HTTP response into an updated catalog session. Failures throw, and a successful JSON
 * body's first component yields the HTML and snapshot that the archive parser reads for items,
 * total and filter options.
 */
package com.bridador.tv

import okhttp3.Response
import org.json.JSONObject

internal fun catalogUpdateParser(
    session: CatalogSession,
    more: Boolean,
): (Response) -> CatalogSession = { response ->
    updateFromResponse(response, session, more)
}

private fun updateFromResponse(
    response: Response,
    session: CatalogSession,
    more: Boolean,
): CatalogSession {
    if (!response.isSuccessful) {
        val message = when {
            response.code == 419 -> "نشست منقضی شده؛ فهرست را تازه کنید"
            else -> "دریافت فهرست انجام نشد (${response.code})"
        }
        // Status 419 gets a separate message; every other failure embeds its status code.
        throw ApiMessageException(response.code, message, 0)
    }
    val body = response.body?.string() ?: throw IllegalStateException("پاسخ خالی")
    val data = JSONObject(body)
    val component = data.getJSONArray("components").getJSONObject(0)
    val html = component.getJSONObject("effects").getString("html")
    val snapshot = component.getString("snapshot")
    val items = ArchiveParser.items(html, session.kind, session.origin.toString())
    // Loading more must yield additional items unless everything is already listed
    if (more && items.size <= session.items.size && items.size < session.total) {
        throw IllegalStateException("نتایج بیشتری دریافت نشد؛ دوباره تلاش کنید")
    }
    return session.copy(
        snapshot = snapshot,
        items = items,
        total = ArchiveParser.total(html, items.size),
        genres = ArchiveParser.options(snapshot, "genres"),
        countries = ArchiveParser.options(snapshot, "countries"),
    )
}
