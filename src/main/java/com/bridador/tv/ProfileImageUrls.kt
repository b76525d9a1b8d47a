/*
 * Resolves profile image references against a base URL, falling back to a bundled face SVG path
 * for keys face-01 to face-16, and detects SVG URLs by path suffix.
 */
package com.bridador.tv

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal object ProfileImageUrls {
    fun resolve(base: String, image: String, key: String = ""): String {
        val baseUrl = base.toHttpUrlOrNull() ?: return ""
        // A blank or literal "null" image falls back to the key; an invalid base or unmatched key
        // gives an empty string.
        val value = image.trim().takeUnless { it.isBlank() || it == "null" }
            ?: key.takeIf { it.matches(Regex("face-(0[1-9]|1[0-6])")) }
                ?.let { "assets/profiles/$it.svg" }
            ?: return ""
        return baseUrl.resolve(value)?.toString().orEmpty()
    }

    fun isSvg(url: String): Boolean {
        val parsed = url.toHttpUrlOrNull() ?: return false
        return parsed.encodedPath.endsWith(".svg", ignoreCase = true)
    }
}
