/*
 * Holds a related title's link, display name and image string.
 */
package com.bridador.tv

import okhttp3.HttpUrl

data class MagazineRelatedTitle(
    val url: HttpUrl,
    val name: String,
    val image: String,
)
