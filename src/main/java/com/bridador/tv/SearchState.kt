/*
 * Holds one search's mutable state: the query, JSON result lists per category with totals and
 * failure flags, whether a search ran, a focus key and an analytics id.
 */
package com.bridador.tv

import org.json.JSONObject

/**
 * Every field has a default, so SearchState() is the empty state; data-class copy() is shallow and
 * shares the lists. Artists carry a continue flag where the other categories carry totals.
 */
internal data class SearchState(
    var query: String = "",
    var collections: List<JSONObject> = emptyList(),
    var collectionTotal: Int = 0,
    var movies: List<JSONObject> = emptyList(),
    var series: List<JSONObject> = emptyList(),
    var artists: List<JSONObject> = emptyList(),
    var movieTotal: Int = 0,
    var seriesTotal: Int = 0,
    var artistsContinue: Boolean = false,
    var movieFailed: Boolean = false,
    var seriesFailed: Boolean = false,
    var artistFailed: Boolean = false,
    var searched: Boolean = false,
    var focusKey: String? = null,
    var analyticsSearchId: Long = 0,
)
