/*
 * Builds an OkHttp request for each of the four verbs and sends them all through call, which runs
 * them with HttpRequest.read. The response handler reads the body once as text, parses it
 * leniently, and turns any status that is not successful into ApiMessageException.
 */
package com.bridador.tv

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * JSON calls of the app's API over [HttpRequest]: the bearer token when one is given, the answer as a
 * JSONObject (an empty body reads as an empty object), and any non-2xx status raised as
 * ApiMessageException with the server's message and retry wait.
 */
class JsonRequest(client: OkHttpClient) {
    private val http = HttpRequest(client)

    suspend fun get(url: String, token: String? = null) = call(url, "GET", null, token)
    suspend fun post(url: String, body: JSONObject, token: String? = null) = call(url, "POST", body, token)
    suspend fun patch(url: String, body: JSONObject, token: String? = null) = call(url, "PATCH", body, token)
    suspend fun delete(url: String, token: String? = null, body: JSONObject? = null) = call(url, "DELETE", body, token)

    private suspend fun call(url: String, method: String, body: JSONObject?, token: String?): JSONObject {
        val request = Request.Builder().url(url).header("Accept", "application/json")
            .method(method, body?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType()))
        // A null or blank token adds no Authorization header, so callers can pass an absent
        // session token unchanged.
        if (!token.isNullOrBlank()) request.header("Authorization", "Bearer $token")
        return http.read(request.build()) { response ->
            val text = response.body?.string().orEmpty()
            // A body that is not JSON, such as an HTML error page, gives null here instead of
            // throwing.
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (!response.isSuccessful) {
                // The text "null" counts as missing, because optString renders a JSON null as that
                // text. In that case a fixed message is used.
                val message = json?.optString("message")?.takeIf { it.isNotBlank() && it != "null" }
                    ?: "درخواست انجام نشد. لطفاً دوباره تلاش کنید."
                val retry = json?.optJSONObject("data")?.optInt("retry_after") ?: 0
                // The retry wait comes from the Retry-After header first, then from
                // data.retry_after if it is positive, then from a top-level retry_after, else 0.
                // For example, no header and data.retry_after 30 give 30.
                throw ApiMessageException(response.code, message, response.header("Retry-After")?.toIntOrNull()
                    ?: retry.takeIf { it > 0 } ?: json?.optInt("retry_after") ?: 0)
            }
            // A blank successful body yields an empty object. A non-blank body that failed to
            // parse raises IOException naming the URL.
            if (text.isBlank()) JSONObject() else json ?: throw java.io.IOException("Not JSON: $url")
        }
    }
}
