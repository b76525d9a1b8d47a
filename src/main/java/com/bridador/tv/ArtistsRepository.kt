/*
 * Fetches the artist listing and single-artist pages as HTML on the IO dispatcher and caches each
 * page's HTML and final URL through api.cachedRead, keyed by the request parameters. Each response
 * is parsed once inside the read block, so a page that fails to parse throws before it is returned
 * for caching. The cached payload is then parsed again to build the result.
 */
package com.bridador.tv

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

class ArtistsRepository(private val api: Api) {
    /**
     * Built on first use from NetworkClients.base with a 35-second limit on each whole call.
     */
    private val client by lazy { NetworkClients.base.newBuilder().callTimeout(35, TimeUnit.SECONDS).build() }
    private val requests by lazy { HttpRequest(client, 35_000) }

    suspend fun directory(): List<JSONObject> {
        // Uses the defaults (empty search, role "all", page 1) and throws if that first page lists
        // nobody.
        return browse().people.ifEmpty { throw IllegalStateException("فهرست هنرمندان قابل شناسایی نیست") }
    }

    suspend fun browse(search: String = "", role: String = "all", page: Int = 1): ArtistDirectory = withContext(Dispatchers.IO) {
        // Key holds every parameter, e.g. "artists::all:1" for the defaults, so each search, role
        // and page is cached separately.
        val payload = api.cachedRead("artists:$search:$role:$page") {
            requests.read(Request.Builder().url(ArtistParser.browseUrl(api.base, search, role, page)).build()) { response ->
                if (!response.isSuccessful) throw ApiMessageException(response.code, "دریافت هنرمندان انجام نشد (${response.code})", 0)
                val html = response.body?.string() ?: throw IllegalStateException("پاسخ خالی")
                ArtistParser.listing(html, response.request.url.toString()) // validate
                // Origin is the URL of the request that produced the response, so parsing from the
                // cache gets the same URL as parsing the live response.
                JSONObject().put("html", html).put("origin", response.request.url.toString())
            }
        }
        ArtistParser.listing(payload.getString("html"), payload.getString("origin")).also {
            val next = it.nextPage
            // E.g. page 3 reporting nextPage 3 or 2 throws, so following nextPage always moves
            // forward.
            if (next != null && next <= page) throw IllegalStateException("صفحه بعدی هنرمندان معتبر نیست")
        }
    }

    suspend fun profile(id: String, page: Int = 1, sort: String = "latest"): ArtistProfile = withContext(Dispatchers.IO) {
        // Id must be digits only, e.g. "42"; an empty id, "4a" or a page of 0 throws
        // IllegalArgumentException.
        require(id.matches(Regex("[0-9]+")) && page > 0)
        require(sort in listOf("latest", "latest_update", "highest_imdb", "lowest_imdb"))
        // The "artist:" prefix keeps these keys apart from the listing's "artists:" keys.
        val payload = api.cachedRead("artist:$id:$page:$sort") {
            requests.read(Request.Builder().url("${api.base}casts/$id?page=$page&sortBy=$sort").build()) { response ->
                if (!response.isSuccessful) throw ApiMessageException(response.code, "دریافت صفحه هنرمند انجام نشد (${response.code})", 0)
                val html = response.body?.string() ?: throw IllegalStateException("پاسخ خالی")
                ArtistParser.profile(html, response.request.url.toString(), id) // validate
                JSONObject().put("html", html).put("origin", response.request.url.toString())
            }
        }
        ArtistParser.profile(payload.getString("html"), payload.getString("origin"), id).also {
            val next = it.nextPage
            if (next != null && next <= page) throw IllegalStateException("صفحه بعدی آثار معتبر نیست")
        }
    }
}
