package com.bridador.tv

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

class MagazineRepository(
    private val api: Api,
    private val token: () -> String?,
) {
    /**
     * Construction fails if api.base is not a valid URL, so isSite always has a site to compare
     * against.
     */
    private val site = requireNotNull(api.base.toHttpUrlOrNull())

    suspend fun feed(category: String?, page: Int = 1): MagazineFeed {
        val parameters = buildString {
            append("magazine/articles?page=$page")
            // An id that is not canonical, such as "07", is dropped without error, so the request
            // goes unfiltered.
            category?.takeIf(::validId)?.let { append("&category_id=$it") }
        }
        val feed = MagazinePayload.feed(api.get(parameters), page)
        // Filtering removes off-site links and entries whose URL names a different article id.
        return feed.copy(
            featured = feed.featured.filter { articleId(it.url) == it.id },
            latest = feed.latest.filter { articleId(it.url) == it.id },
        )
    }

    suspend fun article(url: HttpUrl): MagazineArticle {
        val id = requireNotNull(articleId(url))
        val article = MagazinePayload.article(api.get("magazine/articles/$id", token()))
        // Fails when the returned article's URL resolves to an id other than the one requested.
        check(articleId(article.url) == id)
        return article
    }

    suspend fun relatedToTitle(id: String, series: Boolean, offset: Int): TitleMagazinePage {
        require(validId(id))
        val kind = if (series) "series" else "movies"
        // Requests 3 articles from offset; a series with id 42 becomes the path series/42.
        val page = MagazinePayload.titleArticles(api.titleArticles("$kind/$id", offset, 3), offset)
        return page.copy(articles = page.articles.filter { articleId(it.url) == it.id })
    }

    suspend fun recordView(url: HttpUrl) {
        val id = requireNotNull(articleId(url))
        api.post("magazine/articles/$id/views", JSONObject())
    }

    suspend fun discussionPreview(url: HttpUrl): MagazineDiscussionPreview {
        val id = requireNotNull(articleId(url))
        val list = api.get("articles/$id/comments")
        val comments = list.getJSONArray("data").objects()
        // When "total" is missing, the count of comments actually returned stands in.
        return MagazinePayload.discussionPreview(comments, list.optInt("total", comments.size))
    }

    fun articleId(url: HttpUrl): String? =
        url.pathSegments.getOrNull(1)
            ?.takeIf {
                // /articles/12/title yields "12"; /articles/012 or /news/12 yield null.
                isSite(url) &&
                    url.pathSegments.first() == "articles" &&
                    url.pathSegments.size in 2..3 &&
                    validId(it)
            }

    fun isFeed(url: HttpUrl): Boolean =
        isSite(url) && url.encodedPath.trimEnd('/') == "/articles"

    fun category(url: HttpUrl): String? =
        url.queryParameter("category")?.takeIf(::validId)

    fun titleDestination(url: HttpUrl): Pair<String, String>? {
        if (!isSite(url) || url.pathSegments.size !in 2..3) return null
        val kind = when (url.pathSegments.first()) {
            "movies" -> "movie"
            "series" -> "series"
            else -> return null
        }
        // /movies/5 returns ("movie", "5"); a non-canonical id returns null.
        val id = url.pathSegments[1].takeIf(::validId) ?: return null
        return kind to id
    }

    private fun isSite(url: HttpUrl): Boolean =
        url.scheme == site.scheme &&
            url.port == site.port &&
            url.username.isEmpty() &&
            url.password.isEmpty() &&
            url.host.removePrefix("www.") == site.host.removePrefix("www.")

    private fun validId(id: String): Boolean {
        val value = id.toLongOrNull() ?: return false
        // The round trip rejects leading zeros: "007" parses to 7, prints "7", and fails.
        return value > 0 && value.toString() == id
    }
}
