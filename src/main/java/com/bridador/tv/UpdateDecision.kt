/*
 * Decides whether an update-check response should produce an UpdateOffer, and returns null at the
 * first check that fails.
 */
package com.bridador.tv

import org.json.JSONObject

object UpdateDecision {
    fun offer(installedVersionCode: Long, payload: JSONObject?, dismissedVersionCode: Long): UpdateOffer? {
        val data = payload?.optJSONObject("data") ?: return null
        if (!data.optBoolean("update_available")) return null
        val code = data.optLong("version_code"); if (code <= installedVersionCode) return null
        // A dismissed version stays hidden unless it is mandatory, so dismissed 41 with offered 41
        // gives null.
        val mandatory = data.optBoolean("mandatory"); if (!mandatory && dismissedVersionCode >= code) return null
        val url = data.optString("download_url").takeIf { it.startsWith("https://") } ?: return null
        val sha = data.optString("sha256").takeIf { it.length == 64 } ?: return null
        // A JSON null notes field reads as the text "null", so it is replaced with an empty
        // string.
        val notes = data.optString("notes").let { if (it == "null") "" else it }
        return UpdateOffer(code, data.optString("version_name"), notes, url, sha, data.optLong("size"), mandatory)
    }
}
