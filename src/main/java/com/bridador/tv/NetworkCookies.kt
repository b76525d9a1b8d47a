/*
 * One process-wide CatalogCookieJar sits behind persist and load. persist narrows a response's
 * cookies to lasting, non-secure ones and files each under its own domain. load reads them back
 * for a request URL.
 */
package com.bridador.tv

import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * The catalogue's cookies kept for the whole process, across repositories. Cookies named with the
 * __Secure- or __Host- prefix count as secure: they are never stored here, only held in memory by
 * the client that got them.
 */
internal object NetworkCookies {
    private val store = CatalogCookieJar()

    fun secure(cookie: Cookie) = cookie.name.startsWith("__Secure-") || cookie.name.startsWith("__Host-")

    /** Stores the lasting cookies (with an expiry, not secure) and returns them. */
    fun persist(cookies: List<Cookie>): List<Cookie> {
        val durable = cookies.filter { it.persistent && !secure(it) }
        // Cookies are grouped by domain and saved against an https URL built for that host, so
        // each one is stored as if it came from its own domain.
        durable.groupBy { it.domain }.forEach { (domain, list) -> store.saveFromResponse(HttpUrl.Builder().scheme("https").host(domain).build(), list) }
        return durable
    }

    fun load(url: HttpUrl): List<Cookie> = store.loadForRequest(url)
}
