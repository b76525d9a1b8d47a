/*
 * Turns the server's QR-login JSON into a QrLoginChallenge. Each check throws
 * IllegalStateException on any unexpected status, code format, URI shape or lifetime.
 */
package com.bridador.tv

import org.json.JSONObject
import java.net.URI

object QrLoginPayload {
    fun challenge(json: JSONObject, server: String): QrLoginChallenge {
        check(json.optString("status") == "success")
        val data = json.getJSONObject("data")
        val device = data.getString("device_code")
        val userCode = data.getString("user_code")
        val uriText = data.getString("verification_uri")
        val uri = URI(uriText)
        val base = URI(server)
        // The verification link must be HTTPS on the server's own host and port, with no user
        // info.
        check(uri.scheme == "https" && uri.host == base.host && uri.port == base.port && uri.userInfo == null)
        val hex64 = Regex("[A-Za-z0-9]{64}"); val code16 = Regex("[a-z0-9]{16}")
        check(hex64.matches(device) && code16.matches(userCode))
        check(uri.path == "/tv/link/$userCode" && uri.query == null && uri.fragment == null)
        val expires = data.getInt("expires_in"); check(expires in 1..600)
        // The interval defaults to 5 and is clamped to 5..30 seconds, so 2 becomes 5 and 60
        // becomes 30.
        return QrLoginChallenge(device, userCode, uriText, expires, data.optInt("interval", 5).coerceIn(5, 30))
    }
}
