/*
 * Builds artist-directory URLs and parses the listing and single artist pages into JSON people,
 * works and a next page number. Both parsers throw an error when their container element is
 * missing. Both take the next page from the rel=next link, giving null when there is none. An
 * artist's works go through ArchiveParser.items, so they carry the same keys as archive titles.
 */
package com.bridador.tv

import java.net.URLEncoder
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Reads the site's artists pages. The listing (casts?search=&role=&page=) holds `div.cast-list` with
 * an `article.cast-card` per person (a link to /casts/{id}, an `img`, `.cast-name`); an artist page
 * (casts/{id}) holds `section.cast-profile` (`.cast-name`, `.cast-en`, `img`, `.cast-bio`, and
 * `data-actor` / `data-director`) and its works as `article.title-card`, as the archive pages do.
 * The next page is the `a[rel=next]` link.
 */
object ArtistParser {
    /**
     * The search part is left out when blank and URL-encoded otherwise. Search " a b ", role actor
     * and page 2 give {base}casts?search=a+b&role=actor&page=2, so [base] must end with a slash.
     */
    fun browseUrl(base: String, search: String, role: String, page: Int): String =
        "${base}casts?" + listOfNotNull(search.trim().takeIf { it.isNotEmpty() }?.let { "search=" + URLEncoder.encode(it, "UTF-8") },
            "role=$role", "page=$page").joinToString("&")

    fun listing(html: String, origin: String): ArtistDirectory {
        val document = Jsoup.parse(html, origin)
        val list = document.selectFirst("div.cast-list") ?: error("ساختار فهرست هنرمندان قابل شناسایی نیست")
        // Cards whose link has no /casts/{digits} part are skipped, and only the first card of
        // each id is kept.
        val people = list.select("article.cast-card").mapNotNull { card ->
            val id = card.selectFirst("a[href]")?.absUrl("href")?.let { Regex("/casts/([0-9]+)").find(it)?.groupValues?.get(1) } ?: return@mapNotNull null
            JSONObject().put("id", id).put("name", card.selectFirst(".cast-name")?.text()?.trim().orEmpty())
                .put("image", card.selectFirst("img")?.absUrl("src").orEmpty())
        }.distinctBy { it.getString("id") }
        return ArtistDirectory(people, next(document))
    }

    fun profile(html: String, origin: String, id: String): ArtistProfile {
        val document = Jsoup.parse(html, origin)
        val block = document.selectFirst("section.cast-profile") ?: error("ساختار صفحه هنرمند قابل شناسایی نیست")
        // The bio keeps its inner HTML rather than plain text; each role flag is true only when
        // its attribute is exactly 1.
        val person = JSONObject().put("id", id).put("name", block.selectFirst(".cast-name")?.text()?.trim().orEmpty())
            .put("name_en", block.selectFirst(".cast-en")?.text()?.trim().orEmpty()).put("image", block.selectFirst("img")?.absUrl("src").orEmpty())
            .put("description", block.selectFirst(".cast-bio")?.html().orEmpty())
            .put("is_actor", block.attr("data-actor") == "1").put("is_director", block.attr("data-director") == "1")
        return ArtistProfile(person, ArchiveParser.items(document.outerHtml(), "", origin), next(document))
    }

    private fun next(document: Document): Int? =
        document.selectFirst("a[rel=next]")?.absUrl("href")?.let { Regex("[?&]page=([0-9]+)").find(it)?.groupValues?.get(1)?.toIntOrNull() }
}
