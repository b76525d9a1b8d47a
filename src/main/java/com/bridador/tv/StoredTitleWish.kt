/*
 * An immutable bundle of two flags, a message, an optional TitleWish and match fields.
 */
package com.bridador.tv

data class StoredTitleWish(
    val available: Boolean,
    val created: Boolean,
    val message: String,
    val wish: TitleWish?,
    val matchType: String,
    val matchId: String,
    val matchName: String,
)
