/*
 * Sends the app's calls to the server's Android TV API using one base URL kept in shared
 * preferences. GETs for paths that OfflinePolicy marks cacheable go through SnapshotReader under a
 * key prefixed by the offline scope, so stored pages stay separate per server, login and profile.
 * POST, PATCH and DELETE go straight to JsonRequest. Playback first confirms the stored login with
 * auth/me, then fetches stream data and adds an account resume position when one exists. A 401
 * during playback clears the session and surfaces as PlaybackLoginRequired.
 */
package com.bridador.tv

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class Api(context: Context) {
    private val application = context.applicationContext
    private val reader = SnapshotReader(OfflineStore(File(application.filesDir, "offline-pages")), { OfflineNetwork.connected(application) })
    private val session = AuthSession(context)
    private val prefs: SharedPreferences = context.getSharedPreferences("bridador", Context.MODE_PRIVATE)
    private val client: OkHttpClient = NetworkClients.base
    private val requests = JsonRequest(client)
    var base: String
        get() = prefs.getString("server", "https://www.streaming.example/")!!
        set(value) {
            prefs.edit().putString("server", value.trim().trimEnd('/') + "/").apply()
        }

    /**
     * A change to server, token, profile id or ceiling gives a different digest, so cached reads
     * made under another login or profile are not reused.
     */
    internal fun offlineScope() = OfflineStore.digest(listOf(base, session.current()?.token.orEmpty(), prefs.getString("auth_profile_id", "").orEmpty(), prefs.getString("auth_profile_ceiling", "all").orEmpty()).joinToString("\n"))
    /**
     * Same as offlineScope but keyed on the session's mobile value instead of the token.
     */
    internal fun downloadScope() = OfflineStore.digest(listOf(base, session.current()?.mobile.orEmpty(), prefs.getString("auth_profile_id", "").orEmpty(), prefs.getString("auth_profile_ceiling", "all").orEmpty()).joinToString("\n"))
    internal suspend fun cachedRead(key: String, fetch: suspend () -> JSONObject) = withContext(Dispatchers.IO) { reader.read("${offlineScope()}:$key", fetch) }
    /**
     * The key drops everything from "&analytics_source=" on, so "home?a=1&analytics_source=row"
     * and "home?a=1" share one cached entry, while the token digest keeps each token's entries
     * apart.
     */
    suspend fun get(path: String, token: String? = null): JSONObject = if (OfflinePolicy.cacheable(path)) cachedRead("json:${path.substringBefore("&analytics_source=")}:${OfflineStore.digest(token.orEmpty())}") { request("${base}api/v1/android-tv/$path", token) } else request("${base}api/v1/android-tv/$path", token)

    private suspend fun request(url: String, token: String? = null): JSONObject =
        requests.get(url, token)

    internal suspend fun titleArticles(path: String, offset: Int, limit: Int) =
        request("${base}api/v1/$path/related-articles?offset=$offset&limit=$limit")

    internal suspend fun requirePlaybackSession(): String {
        val token = session.current()?.token ?: throw PlaybackLoginRequired()
        try {
            session.refresh(get("auth/me", token), token)
        } catch (e: ApiMessageException) {
            if (e.status != 401) throw e
            session.clear(token)
            throw PlaybackLoginRequired()
        }
        // If the session changed while auth/me was pending, the checked token is no longer current
        // and playback is refused.
        if (session.current()?.token != token) throw PlaybackLoginRequired()
        return token
    }

    internal suspend fun playback(path: String): JSONObject {
        val token = requirePlaybackSession()
        try {
            val response = get(path, token)
            val data = response.optJSONObject("data") ?: response
            val target = watchTarget(data, path.startsWith("series/"))
                ?: ContinueWatching.movieId(path)?.toIntOrNull()?.let { WatchTarget("Movie", it) }
            target?.let {
                // The resume position is best effort; only an expired login aborts playback.
                try {
                    val resume = get("account/resume/${if (it.contentType == "Movie") "movie" else "episode"}/${it.contentId}", token)
                        .getJSONObject("data")
                    // Only account-scoped positions are applied, and negative values are clamped
                    // to 0.
                    if (resume.optString("scope") == "account") data.put("resume_position_ms", resume.getLong("position_ms").coerceAtLeast(0))
                } catch (e: CancellationException) { throw e } catch (e: ApiMessageException) { if (e.status == 401) throw e } catch (_: Exception) {
                }
            }
            if (session.current()?.token != token) throw PlaybackLoginRequired()
            return response
        } catch (e: ApiMessageException) {
            if (e.status != 401) throw e
            session.clear(token)
            throw PlaybackLoginRequired()
        }
    }
    suspend fun post(path: String, body: JSONObject, token: String? = null) = requests.post("${base}api/v1/android-tv/$path", body, token)
    internal suspend fun trackPageView(path: String) {
        // Skipped while offline, and the post result is ignored.
        if (OfflineNetwork.connected(application)) post("$path/page-view", JSONObject().put("platform", "android_tv"), session.current()?.token)
    }

    suspend fun patch(path: String, body: JSONObject, token: String? = null) = requests.patch("${base}api/v1/android-tv/$path", body, token)
    suspend fun delete(path: String, token: String? = null, body: JSONObject? = null) = requests.delete("${base}api/v1/android-tv/$path", token, body)
    suspend fun releaseCheck(versionCode: Long) = request("${base}api/v1/app-releases/check?platform=android_tv&version_code=$versionCode")
}

/**
 * Non-object entries are dropped, so the list can be shorter than length().
 */
fun JSONArray.objects(): List<JSONObject> = List(length()) { optJSONObject(it) }.filterNotNull()
