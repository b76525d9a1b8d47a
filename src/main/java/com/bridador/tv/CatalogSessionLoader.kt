/*
 * Builds a CatalogSession from a catalog page response. It finds the component snapshot whose memo
 * name is website.<kind>, then reads the CSRF token and the update endpoint. It then parses the
 * items, the total, and the genre and country options from the page. If the response failed or any
 * required piece is missing, it throws instead of returning a partial session.
 */
package com.bridador.tv

import okhttp3.Response
import org.json.JSONObject
import org.jsoup.Jsoup

internal class CatalogSessionLoader(
    private val kind: String,
    private val repository: CatalogRepository,
) : (Response) -> CatalogSession {

    override fun invoke(response: Response): CatalogSession {
        if (!response.isSuccessful) throw ApiMessageException(response.code, "دریافت فهرست انجام نشد (${response.code})", 0)
        val base = response.request.url
        val html = response.body?.string() ?: throw IllegalStateException("پاسخ خالی فهرست")
        val document = Jsoup.parse(html, base.toString())
        val target = document.getElementsByAttribute("wire:snapshot").firstOrNull {
            // An element whose snapshot is not JSON, or has no memo.name, counts as a non-match
            // instead of failing the search.
            runCatching { JSONObject(it.attr("wire:snapshot")).getJSONObject("memo").getString("name") == "website.$kind" }.getOrDefault(false)
        }
        val element = target ?: throw IllegalStateException("ساختار فهرست قابل شناسایی نیست")
        val snapshot = element.attr("wire:snapshot")
        val token = document.selectFirst("meta[name=csrf-token]")?.attr("content").orEmpty()
        val uri = document.selectFirst("script[data-update-uri]")?.attr("data-update-uri")
        if (token.isBlank()) throw IllegalStateException("نشست فهرست آماده نشد")
        // The update URI falls back to /livewire/update and is resolved against the page URL. It
        // must stay on the same host and use https, or check throws.
        val endpoint = checkNotNull(base.resolve(uri ?: "/livewire/update")) { "مسیر نامعتبر" }.also {
            check(it.host == base.host && it.scheme == "https")
        }
        val items = ArchiveParser.items(html, kind, base.toString())
        // An empty item list is accepted only when the page contains one of the empty-state
        // markers.
        if (items.isEmpty() && "movies_empty" !in html && "series_empty" !in html) error("ساختار محتوای فهرست تغییر کرده است")
        return CatalogSession(
            kind,
            snapshot,
            token,
            base,
            endpoint,
            items,
            ArchiveParser.total(html, items.size),
            ArchiveParser.options(snapshot, "genres"),
            ArchiveParser.options(snapshot, "countries"),
        )
    }
}
