package com.bridador.tv

import okhttp3.HttpUrl
import org.json.JSONObject

/**
 * One paginated catalogue request, with the [csrf] token and [updateUrl] used
 * to fetch its further pages from [origin].
 */
data class CatalogSession(
    val kind: String,
    val snapshot: String,
    val csrf: String,
    val origin: HttpUrl,
    val updateUrl: HttpUrl,
    val items: List<JSONObject>,
    val total: Int,
    val genres: List<CatalogOption>,
    val countries: List<CatalogOption>,
    /** Sub-sessions this one is split into, each with its own credentials. */
    val halves: List<CatalogSession>? = null,
    val remote: Boolean = false,
    /** The page [items] ends at. */
    val page: Int = 1,
    val filters: CatalogFilters = CatalogFilters(),
    val genreName: String? = null,
    val categoryId: String? = null,
) {
    /** Ends at the declared [total], not at the first empty page. */
    val hasMore: Boolean get() = items.size < total
}
