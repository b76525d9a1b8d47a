/*
 * Holds mutable magazine state; the reading list is changed in place while other fields are
 * reassigned.
 */
package com.bridador.tv

class MagazineState {
    val reading = mutableListOf<MagazineReading>()
    var category: String? = null
    var feed: MagazineFeed? = null
    var topics: List<MagazineTopic> = emptyList()
    var returnFromReader = false
    var focusedArticle: String? = null
}
