/*
 * Turns JSON responses from a magazine API into the app's models: title article pages, discussion
 * previews, the paged feed and single articles. Every public method reads its response through the
 * private JSONObject extensions at the bottom, so missing or JSON-null fields become empty strings
 * or nulls rather than exceptions. Cards that lack a positive id, an http(s) url or a non-blank
 * title are dropped, and duplicate ids keep only their first occurrence. Required structure
 * (arrays, meta, data, body_html) is read with get calls or check, so malformed responses throw
 * instead of yielding partial models.
 */
package com.bridador.tv

import kotlin.math.max
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.safety.Safelist

object MagazinePayload {
    /**
     * Extends jsoup's relaxed list with semantic article tags and dir/lang on every tag, then
     * narrows link schemes to http and https and image sources to https only.
     */
    private val articleMarkup = Safelist.relaxed().apply {
        addTags(
            "article",
            "section",
            "figure",
            "figcaption",
            "hr",
            "mark",
            "details",
            "summary",
        )
        addAttributes(":all", "dir", "lang")
        removeProtocols("a", "href", "ftp", "mailto")
        removeProtocols("img", "src", "http")
    }

    /**
     * The next offset counts raw array entries, including dropped ones: offset 20 with 10 items
     * and has_more true gives 30, and an empty array or has_more false gives null.
     */
    fun titleArticles(response: JSONObject, offset: Int): TitleMagazinePage {
        val items = response.getJSONArray("articles")
        return TitleMagazinePage(
            articles = items.objects().mapNotNull { card ->
                card.readCard(
                    imageKey = "featured_image",
                    category = card.text("category"),
                    dateKey = "published_at",
                    minutesKey = "read_time",
                )
            }.distinctBy { it.id },
            nextOffset = items.length()
                .takeIf { it > 0 && response.optBoolean("has_more") }
                ?.let { offset + it },
        )
    }

    /**
     * The sequence is lazy, so blank comments are skipped before take(3) picks the first three
     * usable ones.
     */
    fun discussionPreview(items: List<JSONObject>, total: Int): MagazineDiscussionPreview {
        val comments = items
            .asSequence()
            .mapNotNull { comment ->
                val text = comment.text("text").trim().ifEmpty { return@mapNotNull null }
                MagazineCommentPreview(
                    author = comment.text("user_name").ifBlank { "کاربر" },
                    text = text,
                    date = comment.text("created_at"),
                )
            }
            .take(3)
            .toList()
        // Total never drops below the shown count, e.g. total 0 with 2 kept comments reports 2.
        return MagazineDiscussionPreview(
            comments = comments,
            total = max(total, comments.size),
        )
    }

    /**
     * Throws IllegalStateException when meta.current_page differs from the requested page.
     */
    fun feed(response: JSONObject, page: Int): MagazineFeed {
        val topics = response.getJSONArray("categories").objects().mapNotNull { category ->
            category.id()?.let { id -> category.text("name").takeIf(String::isNotBlank)?.let { MagazineTopic(id, it) } }
        }.distinctBy { it.id }
        val meta = response.getJSONObject("meta")
        check(meta.getInt("current_page") == page)
        return MagazineFeed(
            topics = if (topics.isEmpty()) emptyList() else {
                listOf(MagazineTopic(id = null, name = "همهٔ مطالب")) + topics
            },
            featured = response.cards("featured"),
            latest = response.cards("data"),
            next = meta.optInt("next_page").takeIf { it > page },
        )
    }

    fun article(response: JSONObject): MagazineArticle {
        val data = response.getJSONObject("data")
        val url = checkNotNull(data.url("url"))
        val title = data.text("title")
        check(title.isNotBlank())
        val category = data.optJSONObject("category")
        // A related title is kept only with both a valid url and a non-blank name; a missing
        // poster becomes an empty string.
        val linkedTitles = data.getJSONArray("related_titles")
            .objects()
            .mapNotNull { title ->
                MagazineRelatedTitle(
                    url = title.url("url") ?: return@mapNotNull null,
                    name = title.text("name").ifBlank { return@mapNotNull null },
                    image = title.url("poster_url")?.toString().orEmpty(),
                )
            }
        val imageUrl = data.url("cover_url")?.toString().orEmpty()
        val categoryName = category?.text("name").orEmpty()
        val categoryUrl = category?.url("url")
        val excerpt = data.text("excerpt")
        val meta = listOf(data.text("published_label"), data.readingTime())
            .filter(String::isNotBlank)
        // The article url serves as base URI, so relative links are resolved against it before
        // unsafe markup is stripped.
        val body = Jsoup.clean(
            data.getString("body_html"),
            url.toString(),
            articleMarkup,
        )
        return MagazineArticle(
            title = title,
            url = url,
            image = imageUrl,
            category = categoryName,
            categoryUrl = categoryUrl,
            excerpt = excerpt,
            publicationDetails = meta,
            body = body,
            relatedArticles = data.cards("related_articles"),
            relatedTitles = linkedTitles,
        )
    }

    private fun JSONObject.cards(key: String) = getJSONArray(key)
        .objects()
        .mapNotNull { card ->
            card.readCard(
                imageKey = "cover_url",
                category = card.optJSONObject("category")?.text("name").orEmpty(),
                dateKey = "published_label",
                minutesKey = "reading_minutes",
            )
        }
        .distinctBy { it.id }

    /**
     * Each return null inside the arguments aborts the whole card, so no partial MagazineCard is
     * built.
     */
    private fun JSONObject.readCard(
        imageKey: String,
        category: String,
        dateKey: String,
        minutesKey: String,
    ): MagazineCard? = MagazineCard(
        id = id() ?: return null,
        url = url("url") ?: return null,
        title = text("title").ifBlank { return null },
        image = url(imageKey)?.toString().orEmpty(),
        category = category,
        excerpt = text("excerpt"),
        date = text(dateKey),
        readingTime = readingTime(minutesKey),
    )

    /**
     * Zero, negative or missing minutes give an empty string, which article then filters out of
     * its metadata.
     */
    private fun JSONObject.readingTime(key: String = "reading_minutes") = optInt(key)
        .takeIf { it > 0 }
        ?.let { "${RailCaption.fa(it)} دقیقه مطالعه" }
        .orEmpty()

    /**
     * Checks isNull first so a missing key or JSON null yields an empty string instead of the text
     * "null".
     */
    private fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key)

    /**
     * optLong gives 0 for missing or non-numeric ids, which the positive check turns into null.
     */
    private fun JSONObject.id() = optLong("id").takeIf { it > 0 }?.toString()

    /**
     * Blank or non-http(s) values parse to null.
     */
    private fun JSONObject.url(key: String) = text(key).toHttpUrlOrNull()
}
