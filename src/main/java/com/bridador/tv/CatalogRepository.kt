/*
 * Loads catalog listings from two sources, an HTML page whose component state is then updated
 * through JSON POSTs and a JSON catalog API, and wraps them as CatalogSession values. The public
 * open, filter and more calls run their network work on Dispatchers.IO inside api.cachedRead. The
 * cache key is built from kind, serialized filters, genre and category, and the stored value is
 * the session encoded by CatalogSnapshot. All requests share one lazily built OkHttpClient whose
 * cookie jar serves only the host of api.base. A genre view keeps a movies half and a series half:
 * merge joins them, sides splits them, and apply maps a catalog genre onto one half's own ids.
 */
package com.bridador.tv

import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class CatalogRepository(
    private val api: Api,
    internal val token: () -> String? = { null }
) {
    // Holds two in-memory lists per host, secure cookies and non-secure cookies that
    // NetworkCookies.persist did not return. Each response replaces a host's lists rather than
    // appending to them.
    private val jar = object : CookieJar {
        private val secure = ConcurrentHashMap<String, MutableList<Cookie>>()
        private val volatile = ConcurrentHashMap<String, MutableList<Cookie>>()

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            if (!allowed(url)) return
            val durable = NetworkCookies.persist(cookies)
            // Secure cookies that are already expired are dropped when saved.
            secure[url.host] = cookies.filter { NetworkCookies.secure(it) && !expired(it) }.toMutableList()
            // Cookies returned by persist are left to the durable store, so they are not also kept
            // here.
            volatile[url.host] = cookies.filter { !NetworkCookies.secure(it) && !durable.contains(it) }.toMutableList()
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            if (!allowed(url)) return emptyList()
            // Durable cookies that NetworkCookies.secure flags are skipped unless the cookie
            // itself carries the secure attribute.
            val durable = NetworkCookies.load(url).filterNot { NetworkCookies.secure(it) && !it.secure }
            // Expiry is checked again at load time because stored cookies can age past expiresAt
            // after being saved.
            val live = (volatile[url.host].orEmpty() + secure[url.host].orEmpty()).filterNot { expired(it) }
            return durable + live
        }

        private fun expired(cookie: Cookie): Boolean = cookie.expiresAt <= System.currentTimeMillis()

        // Only the host is compared, and api.base is parsed again on every call.
        private fun allowed(url: HttpUrl): Boolean =
            url.host == api.base.toHttpUrl().host
    }
    private val client: OkHttpClient by lazy {
        NetworkClients.base.newBuilder()
            .cookieJar(jar)
            .callTimeout(40, TimeUnit.SECONDS)
            .build()
    }
    private val requests: HttpRequest by lazy { HttpRequest(client, 40_000L) }

    // Writes the requested filters, genre and category into the session before encoding, so the
    // cached snapshot matches the key. A null genre or category is written into the key as the
    // text "null".
    suspend fun open(
        kind: String,
        filters: CatalogFilters = CatalogFilters(),
        genreName: String? = null,
        categoryId: String? = null
    ): CatalogSession = CatalogSnapshot.decode(
        api.cachedRead("archive:$kind:${CatalogSnapshot.filters(filters)}:$genreName:$categoryId") {
            CatalogSnapshot.encode(
                openNetwork(kind, filters, genreName, categoryId).copy(
                    filters = filters,
                    genreName = genreName,
                    categoryId = categoryId
                )
            )
        }
    )

    private suspend fun openNetwork(
        kind: String,
        filters: CatalogFilters,
        genreName: String?,
        categoryId: String?
    ): CatalogSession = withContext(Dispatchers.IO) { openNetworkSession(kind, categoryId, filters, genreName) }

    // coroutineScope lets openGenreSession start child coroutines, and all of them must finish
    // before this call returns.
    internal suspend fun openGenre(filters: CatalogFilters, genreName: String?): CatalogSession = coroutineScope {
        openGenreSession(this@CatalogRepository, genreName, filters)
    }

    // Translates filters into this half's genre ids, then either answers locally or posts a
    // component update with loadMore set to false.
    internal suspend fun apply(
        half: CatalogSession,
        filters: CatalogFilters,
        catalogGenres: List<CatalogOption>,
        reset: Boolean
    ): CatalogSession {
        val archiveFilters = filtersForArchive(half.genres, filters, catalogGenres)
        // The requested genre does not exist in this half, so it has no matches
        if (filters.genre.isNotBlank() && archiveFilters.genre.isBlank()) {
            return half.copy(items = emptyList(), total = 0)
        }
        // With no reset and default filters, the half is returned as it is, without a network
        // call.
        if (!reset && archiveFilters == CatalogFilters()) return half
        return update(half, archiveFilters, false)
    }

    // Builds a "genre" session on top of the movies half. Totals are summed, and countries are
    // deduplicated by id, with the movies entries kept first. The halves are stored with their own
    // halves cleared, so the structure stays one level deep.
    internal fun merge(movies: CatalogSession, series: CatalogSession, previous: List<JSONObject> = emptyList()): CatalogSession {
        val items = ArchiveParser.merged(movies.items, series.items, previous)
        return movies.copy(
            kind = "genre",
            items = items,
            total = movies.total + series.total,
            genres = canonicalGenres(movies.genres, series.genres),
            countries = (movies.countries + series.countries).distinctBy { it.id },
            halves = listOf(movies.copy(halves = null), series.copy(halves = null))
        )
    }

    // Throws IllegalStateException when halves is missing or has no "movies" or "series" entry.
    // The first entry of each kind is used.
    internal fun sides(session: CatalogSession): Pair<CatalogSession, CatalogSession> {
        val parts = session.halves ?: error("فهرست ژانر ناقص است")
        val movies = parts.firstOrNull { it.kind == "movies" }
            ?: error("فهرست فیلم ژانر موجود نیست")
        val series = parts.firstOrNull { it.kind == "series" }
            ?: error("فهرست سریال ژانر موجود نیست")
        return movies to series
    }

    // The key places "null" in the genre slot, so it matches an open(kind, filters, null,
    // categoryId) call with the same values. Only the filters field is overwritten on the result.
    suspend fun filter(session: CatalogSession, filters: CatalogFilters): CatalogSession {
        return CatalogSnapshot.decode(
            api.cachedRead("archive:${session.kind}:${CatalogSnapshot.filters(filters)}:null:${session.categoryId}") {
                CatalogSnapshot.encode(
                    filterNetwork(session, filters).copy(
                        filters = filters
                    )
                )
            }
        )
    }

    private suspend fun filterNetwork(session: CatalogSession, filters: CatalogFilters): CatalogSession =
        withContext(Dispatchers.IO) { filterNetworkSession(session, filters) }

    // The current item count is part of the key, so every page depth gets its own cache entry, and
    // the "archive-more" prefix keeps these apart from open keys.
    suspend fun more(session: CatalogSession): CatalogSession = CatalogSnapshot.decode(
        api.cachedRead("archive-more:${session.kind}:${CatalogSnapshot.filters(session.filters)}:${session.genreName}:${session.categoryId}:${session.items.size}") {
            CatalogSnapshot.encode(moreNetwork(session))
        }
    )

    private suspend fun moreNetwork(session: CatalogSession): CatalogSession =
        withContext(Dispatchers.IO) { moreNetworkLoad(this@CatalogRepository, session) }

    // The page URL is api.base with kind appended by plain string concatenation.
    internal suspend fun load(kind: String): CatalogSession {
        val req = Request.Builder().url(api.base + kind)
            .header("Accept", "text/html").build()
        return requests.read(req, CatalogSessionLoader(kind, this))
    }

    // Posts the session snapshot, the filter updates (an empty object when filters is null) and,
    // when loadMore is true, a single loadMore call. The CSRF token is sent as _token.
    internal suspend fun update(session: CatalogSession, filters: CatalogFilters?, loadMore: Boolean): CatalogSession {
        val component = JSONObject()
            .put("snapshot", session.snapshot)
            .put("updates", filters?.updates() ?: JSONObject())
            .put("calls", if (loadMore) JSONArray().put(JSONObject().put("path", "").put("method", "loadMore").put("params", JSONArray())) else JSONArray())
        val body = JSONObject().put("_token", session.csrf).put("components", JSONArray().put(component))
        val req = Request.Builder().url(session.updateUrl)
            .header("Accept", "application/json").header("X-Livewire", "true")
            .header("Origin", "${session.origin.scheme}://${session.origin.host}")
            .header("Referer", session.origin.toString())
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        return requests.read(req, catalogUpdateParser(session, loadMore))
    }

    // Reads one page from the JSON API, sending token() with the request, and returns a session
    // with empty CSRF and snapshot values.
    internal suspend fun remote(kind: String, filters: CatalogFilters, genreName: String?, page: Int, previous: List<JSONObject>, categoryId: String? = null): CatalogSession {
        val data = api.get("catalog?${catalogQuery(kind, page, filters, genreName, categoryId)}", token()).getJSONObject("data")
        val server = data.optJSONArray("items")?.objects().orEmpty()
        // When previous items exist, the server items are merged with them through
        // ArchiveParser.merged.
        val items = previous.takeIf { it.isNotEmpty() }?.let { ArchiveParser.merged(server, emptyList(), it) } ?: server
        // next is true only when next_page is present and not JSON null.
        val next = data.opt("next_page").takeIf { it != null && it != JSONObject.NULL } != null
        val url = "https://www.catalog.example/".toHttpUrl()
        val type = data.optString("kind", kind)
        // When another page exists, total is at least items.size + 1 so callers see more to load.
        // For example, 20 items with no total field gives max(20, 21) = 21. Without a next page,
        // total is items.size and the server total is ignored.
        return CatalogSession(type, "", "", url, url, items, if (next) maxOf(data.optInt("total", items.size), items.size + 1) else items.size,
            data.optJSONArray("genres").catalogOptions(), data.optJSONArray("countries").catalogOptions(), null, true, page, filters, genreName, categoryId)
    }

    // Names are trimmed and ids are not, and options with blank names are dropped.
    private fun JSONArray?.catalogOptions(): List<CatalogOption> =
        (this?.objects().orEmpty())
            .map { CatalogOption(it.optString("id"), it.optString("name").trim()) }
            .filter { it.name.isNotBlank() }
}

/**
 * Merges the two lists by trimmed name, keeping first-seen order. A later movies duplicate
 * replaces an earlier one, while a series entry is added only if its name is new. For example,
 * movies [1 Drama] and series [9 Drama, 10 Anime] give [1 Drama, 10 Anime].
 */
internal fun canonicalGenres(
    movies: List<CatalogOption>,
    series: List<CatalogOption>,
): List<CatalogOption> {
    val byName = linkedMapOf<String, CatalogOption>()
    movies.forEach { option -> byName[option.name.trim()] = option }
    series.forEach { option -> byName.getOrPut(option.name.trim()) { option } }
    return byName.values.toList()
}

/**
 * Maps a catalog genre id onto the archive id with the same trimmed name. For example, catalog
 * "c5" named Drama becomes archive "a3" named Drama. When nothing matches, genre becomes "", which
 * apply treats as no results.
 */
internal fun filtersForArchive(
    archiveGenres: List<CatalogOption>,
    filters: CatalogFilters,
    catalogGenres: List<CatalogOption>,
): CatalogFilters {
    if (filters.genre.isBlank() || archiveGenres.any { it.id == filters.genre }) return filters
    val selected = catalogGenres.firstOrNull { it.id == filters.genre }
    val archiveId = selected?.let { source ->
        archiveGenres.firstOrNull { it.name.trim() == source.name.trim() }?.id
    }.orEmpty()
    return filters.copy(genre = archiveId)
}

/**
 * True when locked is set or a non-blank categoryId is given.
 */
internal fun usesJsonCatalog(locked: Boolean, categoryId: String? = null): Boolean =
    locked || !categoryId.isNullOrBlank()

/**
 * Builds the catalog query string, URL-encoding only the optional text values. kind, page, the
 * flags and the numbers are inserted as they are. For example, kind movies, page 2 and dubbed give
 * "kind=movies&page=2&dubbed=1".
 */
internal fun catalogQuery(
    kind: String,
    page: Int,
    filters: CatalogFilters,
    genreName: String? = null,
    categoryId: String? = null,
): String {
    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
    val values = mutableListOf("kind=$kind", "page=$page")
    fun optional(name: String, value: String?) {
        if (!value.isNullOrBlank()) values += "$name=${encode(value)}"
    }
    optional("search", filters.search)
    optional("category_id", categoryId.orEmpty())
    // A genre id takes precedence, and genre_name is sent only when no id is set.
    if (filters.genre.isNotBlank()) optional("genre", filters.genre)
    else optional("genre_name", genreName.orEmpty())
    optional("country", filters.country)
    // sort is sent only for "rating", or for "latest_episode" when kind is series. Other sort
    // values are omitted.
    if (filters.sort == "rating" || (kind == "series" && filters.sort == "latest_episode")) {
        optional("sort", filters.sort)
    }
    if (filters.dubbed) values += "dubbed=1"
    if (filters.subtitle) values += "subtitle=1"
    filters.yearFrom?.let { values += "year_from=$it" }
    filters.yearTo?.let { values += "year_to=$it" }
    if (filters.minRating > 0) values += "min_rating=${filters.minRating}"
    return values.joinToString("&")
}
