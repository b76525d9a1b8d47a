package com.bridador.tv

import okhttp3.HttpUrl

/** Summary of a magazine article as shown in lists. */
data class MagazineCard(
    val id: String,
    val url: HttpUrl,
    val title: String,
    val image: String,
    val category: String,
    val excerpt: String,
    val date: String,
    val readingTime: String
)
