/*
 * Magazine page contents: topics, card lists and an optional next page.
 */
package com.bridador.tv

data class MagazineFeed(
    val topics: List<MagazineTopic>,
    val featured: List<MagazineCard>,
    val latest: List<MagazineCard>,
    val next: Int?,
)
