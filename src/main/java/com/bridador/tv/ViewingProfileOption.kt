package com.bridador.tv

/** One viewing profile offered by the picker. */
data class ViewingProfileOption(
    val id: String,
    val name: String,
    val avatar: String,
    val avatarKey: String,
    val ceiling: String,
    val label: String,
    val primary: Boolean
)
