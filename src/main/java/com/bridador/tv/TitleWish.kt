package com.bridador.tv

/** A wish/request for a title, with its kind, note and status. */
data class TitleWish(
    val id: String,
    val kindLabel: String,
    val title: String,
    val note: String,
    val statusLabel: String,
    val createdAt: String,
)
