/*
 * One page of notifications, an unread count and an optional next page number.
 */
package com.bridador.tv

internal data class NotificationPage(
    val unread: Int,
    val items: List<AccountNotification>,
    val nextPage: Int?,
)
