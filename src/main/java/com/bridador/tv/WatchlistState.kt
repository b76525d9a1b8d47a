/*
 * Holds the watchlist's loaded items, owner, next page, focus key and first visible position as
 * mutable fields. clear resets every field to its initial value.
 */
package com.bridador.tv

import org.json.JSONObject

/**
 * Watchlist items, paging and focus state, cleared together.
 */
class WatchlistState {
    var owner: String? = null
    var items: List<JSONObject>? = null
    var nextPage: Int? = null
    var focusKey: String? = null
    var firstVisible: Int = 0
    var reconcile: Boolean = false

    fun clear() {
        owner = null
        items = null
        nextPage = null
        focusKey = null
        firstVisible = 0
        reconcile = false
    }
}
