/*
 * Holds OkHttp cookies in memory. A saved cookie replaces any stored cookie with the same name,
 * domain and path. Each load first drops expired cookies, then returns the ones that match the
 * URL.
 */
package com.bridador.tv

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class CatalogCookieJar : CookieJar {
    private val cookies = mutableListOf<Cookie>()

    /**
     * Both methods lock this instance, which guards the shared list.
     */
    @Synchronized
    override fun saveFromResponse(url: HttpUrl, incoming: List<Cookie>) {
        incoming.forEach { cookie ->
            cookies.removeAll {
                it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path
            }
            cookies += cookie
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        cookies.removeAll { it.expiresAt < System.currentTimeMillis() }
        return cookies.filter { it.matches(url) }
    }
}
