/*
 * Holds one page of magazine cards and an optional next offset.
 */
package com.bridador.tv

data class TitleMagazinePage(
    val articles: List<MagazineCard>,
    val nextOffset: Int?,
)
