/*
 * An immutable snapshot of account activity counts together with a watch-trend series.
 */
package com.bridador.tv

data class AccountSummary(
    val watchMinutes: Int,
    val activeDays: Int,
    val followers: Int,
    val bookmarks: Int,
    val unreadNotifications: Int,
    val trend: List<WatchTrend.Point>,
)
