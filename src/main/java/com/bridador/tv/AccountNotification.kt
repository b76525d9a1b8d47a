/*
 * Holds one account notification: id, title, body, read flag and date.
 */
package com.bridador.tv

data class AccountNotification(
    val id: String,
    val title: String,
    val body: String,
    val read: Boolean,
    val date: String
)
