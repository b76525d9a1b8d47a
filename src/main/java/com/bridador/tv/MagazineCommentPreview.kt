/*
 * Immutable holder for one comment's author, text and date.
 */
package com.bridador.tv

data class MagazineCommentPreview(
    val author: String,
    val text: String,
    val date: String,
)
