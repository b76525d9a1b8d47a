/*
 * Only token and mobile are required; profile fields default to empty strings, userId to null.
 */
package com.bridador.tv

data class TvAccount(
    val token: String,
    val mobile: String,
    val username: String = "",
    val avatar: String = "",
    val userId: String? = null,
)
