/*
 * Builds the preroll ad request URL from a base URL, adding device model, brand, SDK level and
 * advertising ID as encoded query parameters.
 */
package com.bridador.tv

import android.os.Build
import java.net.URLEncoder

internal object PrerollTag {
    fun url(base: String, advertisingId: String): String {
        val query = listOf(
            "device_model" to Build.MODEL,
            "device_brand" to Build.BRAND,
            "os_version" to Build.VERSION.SDK_INT.toString(),
            "advertising_id" to advertisingId
        ).joinToString("&") { (key, value) -> "$key=${value.encode()}" }
        return "${base.trim().trimEnd('/')}/api/v1/android-tv/ads/preroll?$query"
    }

    /**
     * Form encoding turns spaces into "+", so they are replaced with "%20".
     */
    private fun String.encode() = URLEncoder.encode(this, "UTF-8").replace("+", "%20")
}
