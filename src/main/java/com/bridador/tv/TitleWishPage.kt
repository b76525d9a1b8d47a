/*
 * Holds one page of TitleWish entries and an optional next page.
 */
package com.bridador.tv

data class TitleWishPage(
    val items: List<TitleWish>,
    val nextPage: Int?,
)
