/*
 * Accepts a share link only if the URL is https on the server's host and port, with no user info,
 * query or fragment. Its path must be /taste-card/ plus 48 alphanumerics, and expires_in must be 1
 * to 600.
 */
package com.bridador.tv

import java.net.URI
import org.json.JSONObject

data class TasteShareLink(val uri: String, val expiresIn: Int) {
    companion object {
        fun parse(json: JSONObject, server: String): TasteShareLink {
            val data = json.getJSONObject("data")
            val uri = data.getString("url")
            val parsed = URI(uri)
            val base = URI(server)
            // Ports are compared as parsed, so an explicit :443 fails against a server URI that
            // has no port (-1).
            check(
                parsed.scheme == "https" && parsed.host == base.host &&
                    parsed.port == base.port && parsed.userInfo == null,
            )
            check(
                parsed.path.matches(Regex("/taste-card/[a-zA-Z0-9]{48}")) &&
                    parsed.query == null && parsed.fragment == null,
            )
            val expiresIn = data.getInt("expires_in")
            check(expiresIn in 1..600)
            return TasteShareLink(uri, expiresIn)
        }
    }
}
