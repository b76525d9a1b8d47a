package com.bridador.tv

import java.net.URLEncoder

internal object PrerollTag {
    fun url(base: String, advertisingId: String): String {
        val query = listOf(
            "device_model" to "sdk_gphone64_arm64",
            "device_brand" to "Samsung",
            "os_version" to "33",
            "advertising_id" to advertisingId
        ).joinToString("&") { (key, value) -> "$key=${value.encode()}" }
        return "${base.trim().trimEnd('/')}/api/v1/android-tv/ads/preroll?$query"
    }

    private fun String.encode() = URLEncoder.encode(this, "UTF-8").replace("+", "%20")
}
