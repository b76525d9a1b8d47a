/*
 * Maps the server's sign-in, profile and viewing-gate JSON into TvAccount, ViewingGate and
 * ViewingCatalog values. Every string goes through text(), so a missing key, a JSON null or the
 * literal text null all read as empty. Blank fields then fall back: phone for mobile, name for
 * username, all for the age ceiling.
 */
package com.bridador.tv

import org.json.JSONObject

/** Reads the sign-in and profile answers: {"status":"success","data":{…}}. */
object AuthPayload {
    /** Rating choices shown before the server's list arrives; "all" is the no-limit ceiling. */
    val ageOptions = listOf("G" to "همه سنین", "PG" to "۷+", "PG-13" to "۱۳+", "R" to "۱۷+", "all" to "بدون محدودیت")

    /** Seconds until another code may be asked for; never negative. */
    fun retryAfter(json: JSONObject): Int =
        (json.optJSONObject("data")?.optInt("retry_after", -1)?.takeIf { it >= 0 } ?: json.optInt("retry_after")).coerceAtLeast(0)

    /** The account of a successful sign-in, or null when its token or mobile is missing. */
    fun verified(json: JSONObject): TvAccount? {
        val token = json.optJSONObject("data")?.text("token").orEmpty()
        // A blank token gives null, and so does a user with neither mobile nor phone.
        return if (token.isBlank()) null else user(json, token)?.takeIf { it.mobile.isNotBlank() }
    }

    internal fun user(json: JSONObject, token: String): TvAccount? {
        val data = json.optJSONObject("data") ?: return null
        val user = data.optJSONObject("user") ?: return null
        // A blank id becomes null rather than an empty string.
        return TvAccount(token, user.text("mobile").ifBlank { user.text("phone") }, user.text("username").ifBlank { user.text("name") },
            user.text("avatar"), user.text("id").ifBlank { null })
    }

    fun viewing(json: JSONObject): ViewingGate {
        // A missing data or active_profile object reads as empty, so the gate then has no profile
        // and the ceiling all.
        val data = json.optJSONObject("data") ?: JSONObject()
        val profile = data.optJSONObject("active_profile") ?: JSONObject()
        // A direct avatar wins. Otherwise a non-blank avatar_key k becomes assets/profiles/k.svg,
        // and with neither the avatar is empty.
        val avatar = profile.text("avatar").ifBlank { profile.text("avatar_key").takeIf { it.isNotBlank() }?.let { "assets/profiles/$it.svg" }.orEmpty() }
        return ViewingGate(data.optBoolean("choose_profile"), data.optBoolean("exit_locked"), profile.text("id"),
            profile.text("name"), avatar, profile.text("age_ceiling").ifBlank { "all" })
    }

    fun viewingCatalog(json: JSONObject): ViewingCatalog {
        val data = json.optJSONObject("data") ?: JSONObject()
        val profiles = data.optJSONArray("profiles")?.objects().orEmpty().map {
            ViewingProfileOption(it.text("id"), it.text("name"), it.text("avatar"), it.text("avatar_key"),
                it.text("age_ceiling").ifBlank { "all" }, it.text("age_label"), it.optBoolean("primary"))
        }
        val ages = data.optJSONArray("age_options")?.objects().orEmpty()
            .map { it.text("code") to it.text("label") }.filter { it.first.isNotBlank() }
        // The server's age options are used only when at least one has a non-blank code; otherwise
        // the built-in list is returned.
        return ViewingCatalog(viewing(json), profiles, ages.ifEmpty { ageOptions })
    }

    private fun JSONObject.text(key: String) =
        if (has(key) && !isNull(key)) optString(key).trim().takeUnless { it == "null" }.orEmpty() else ""
}
