/*
 * Retry callback that reopens the watchlist through MainActivity.showWatchlist.
 */
package com.bridador.tv

internal class ShowWatchlistRetry(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() = activity.showWatchlist()
}
