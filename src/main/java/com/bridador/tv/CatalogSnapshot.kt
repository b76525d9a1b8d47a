/*
 * Converts a CatalogSession to a JSONObject and back, so a paginated catalogue request can be
 * stored and restored. encode writes every field, and decode reads them back into a new session.
 * Both sides share the layout of options ({id, name}) and of filters, and both recurse into the
 * nested halves sessions. Null values written by encode are left out of the JSON, and decode turns
 * those missing keys back into null or defaults.
 */
package com.bridador.tv

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

/** The JSON form of a [CatalogSession]. */
object CatalogSnapshot {

    /**
     * The org.json put() call drops the key when the value is null. For example, a session with no
     * halves has no "halves" key, and decode's optJSONArray then gives null.
     */
    fun encode(value: CatalogSession): JSONObject = JSONObject()
        .put("kind", value.kind)
        .put("snapshot", value.snapshot)
        .put("csrf", value.csrf)
        .put("origin", value.origin.toString())
        .put("updateUrl", value.updateUrl.toString())
        .put("items", JSONArray(value.items))
        .put("total", value.total)
        .put("genres", options(value.genres))
        .put("countries", options(value.countries))
        .put("halves", value.halves?.let { JSONArray(it.map(::encode)) })
        .put("remote", value.remote)
        .put("page", value.page)
        .put("filters", filters(value.filters))
        .put("genreName", value.genreName)
        .put("categoryId", value.categoryId)

    /**
     * A null yearFrom or yearTo leaves its key out, which decode's has() checks rely on to restore
     * null rather than a number.
     */
    fun filters(f: CatalogFilters): JSONObject = JSONObject()
        .put("search", f.search)
        .put("genre", f.genre)
        .put("country", f.country)
        .put("sort", f.sort)
        .put("dubbed", f.dubbed)
        .put("subtitle", f.subtitle)
        .put("yearFrom", f.yearFrom)
        .put("yearTo", f.yearTo)
        .put("minRating", f.minRating)

    /**
     * Keys read with getX are required and throw JSONException when missing. Keys read with optX
     * fall back to defaults: remote false, page 1, sort "newest" and minRating 0.
     */
    fun decode(j: JSONObject): CatalogSession {
        val session = j
        // The filters object is required even when no filter is set.
        val f = session.getJSONObject("filters")
        return CatalogSession(
            kind = session.getString("kind"),
            snapshot = session.getString("snapshot"),
            csrf = session.getString("csrf"),
            origin = session.getString("origin").toHttpUrl(),
            updateUrl = session.getString("updateUrl").toHttpUrl(),
            items = session.getJSONArray("items").objects(),
            total = session.getInt("total"),
            genres = readOptions(session.getJSONArray("genres")),
            countries = readOptions(session.getJSONArray("countries")),
            halves = session.optJSONArray("halves")?.objects()?.map(::decode),
            remote = session.optBoolean("remote"),
            page = session.optInt("page", 1),
            filters = CatalogFilters(
                search = f.optString("search"),
                genre = f.optString("genre"),
                country = f.optString("country"),
                sort = f.optString("sort", "newest"),
                dubbed = f.optBoolean("dubbed"),
                subtitle = f.optBoolean("subtitle"),
                yearFrom = if (f.has("yearFrom")) f.getInt("yearFrom") else null,
                yearTo = if (f.has("yearTo")) f.getInt("yearTo") else null,
                minRating = f.optInt("minRating", 0),
            ),
            // Absent or blank strings are restored as null.
            genreName = session.optString("genreName").takeIf { it.isNotBlank() },
            categoryId = session.optString("categoryId").takeIf { it.isNotBlank() },
        )
    }

    private fun options(items: List<CatalogOption>) = JSONArray(
        items.map { JSONObject().put("id", it.id).put("name", it.name) },
    )

    /**
     * Each entry must have string id and name keys, or getString throws.
     */
    private fun readOptions(items: JSONArray): List<CatalogOption> = items.objects().map {
        CatalogOption(id = it.getString("id"), name = it.getString("name"))
    }
}
