package com.bridador.tv

import okhttp3.HttpUrl

/** Parsed magazine article page. */
data class MagazineArticle(
    val title: String,
    val url: HttpUrl,
    val image: String,
    val category: String,
    val categoryUrl: HttpUrl?,
    val excerpt: String,
    val publicationDetails: List<String>,
    val body: String,
    val relatedArticles: List<MagazineCard>,
    val relatedTitles: List<MagazineRelatedTitle>
)
