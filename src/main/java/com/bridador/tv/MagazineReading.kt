/*
 * Holds the state of one article reading: the URL, loaded content, scroll offset and view flags.
 */
package com.bridador.tv

import okhttp3.HttpUrl

data class MagazineReading(
    val url: HttpUrl,
    var article: MagazineArticle? = null,
    var discussion: MagazineDiscussionPreview? = null,
    var offset: Int = 0,
    var viewRequested: Boolean = false,
    var commentsOpen: Boolean = false
)
