/*
 * Holds what is needed to play a title offline and converts it to and from JSON, with encode and
 * decode using the same keys. decode throws JSONException when a required key is missing or has
 * the wrong type. The preview and assetsVersion keys are optional and default to null and 1.
 */
package com.bridador.tv

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class OfflineTitle(
    val id: String,
    val scope: String,
    val playback: PlaybackRequest,
    val detail: JSONObject,
    val data: JSONObject,
    val quality: String,
    val audio: String,
    val subtitleIds: List<String>,
    val preview: OfflinePreview? = null,
    val assetsVersion: Int = 1,
) {
    val previewIds: List<String> get() = preview?.ids(id).orEmpty()
    /**
     * Subtitle ids come first, then preview ids derived from this title's id; duplicates are kept.
     */
    val assetIds: List<String> get() = subtitleIds + previewIds

    fun encode(): JSONObject = JSONObject()
        .put("id", id).put("scope", scope).put("playback", playback.encode())
        .put("detail", detail).put("data", data).put("quality", quality)
        .put("audio", audio).put("subtitleIds", JSONArray(subtitleIds))
        .put("preview", preview?.encode()).put("assetsVersion", assetsVersion)

    companion object {
        @Throws(JSONException::class)
        fun decode(j: JSONObject): OfflineTitle {
            val subtitles = j.getJSONArray("subtitleIds")
            // A playback string that PlaybackRequest.decode returns null for makes checkNotNull
            // throw IllegalStateException, not JSONException.
            return OfflineTitle(
                j.getString("id"), j.getString("scope"), checkNotNull(PlaybackRequest.decode(j.getString("playback"))),
                j.getJSONObject("detail"), j.getJSONObject("data"), j.getString("quality"), j.getString("audio"),
                (0 until subtitles.length()).map(subtitles::getString), j.optJSONObject("preview")?.let { OfflinePreview.decode(it) },
                j.optInt("assetsVersion", 1),
            )
        }
    }
}
