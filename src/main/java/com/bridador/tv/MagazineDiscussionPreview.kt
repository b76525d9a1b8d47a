/*
 * Holds up to three comment previews plus the discussion's total count.
 */
package com.bridador.tv

data class MagazineDiscussionPreview(
    val comments: List<MagazineCommentPreview>,
    val total: Int,
)
