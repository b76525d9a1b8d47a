/*
 * Describes a preview made of its source URL, a manifest file name and the distinct image URLs
 * that PreviewVtt parses from VTT text, with conversion to and from JSON.
 */
package com.bridador.tv

import org.json.JSONArray
import org.json.JSONObject

data class OfflinePreview(
    val sourceUrl: String,
    val manifestName: String,
    val imageUrls: List<String>
) {
    /**
     * Gives one id per image by index, e.g. parentId "m1" with three images yields m1:preview:0 to
     * m1:preview:2.
     */
    fun ids(parentId: String): List<String> = imageUrls.indices.map { "$parentId:preview:$it" }

    fun encode(): JSONObject = JSONObject()
        .put("source", sourceUrl)
        .put("manifest", manifestName)
        .put("images", JSONArray(imageUrls))

    companion object {
        fun prepare(text: String, sourceUrl: String): OfflinePreview {
            val vtt = PreviewVtt.parse(text, sourceUrl)
            val images = vtt.cues.map { it.imageUrl }.distinct()
            require(images.isNotEmpty()) { "پیش\u200cنمایش قابل دریافت نیست." }
            require(images.size <= 1024) { "تعداد تصاویر پیش\u200cنمایش بیش از حد است." }
            return OfflinePreview(
                sourceUrl,
                OfflineStore.digest(sourceUrl + "\n" + text) + ".vtt",
                images
            )
        }

        fun decode(json: JSONObject): OfflinePreview {
            val array = json.getJSONArray("images")
            val preview = OfflinePreview(
                sourceUrl = json.getString("source"),
                manifestName = json.getString("manifest"),
                imageUrls = (0 until array.length()).map(array::getString)
            )
            // Throws IllegalArgumentException for any manifest name not of the form prepare
            // produces.
            require(preview.manifestName.matches(Regex("[a-f0-9]{64}\\.vtt")))
            return preview
        }
    }
}
