/*
 * Mutable holder for a discovery screen's selection, filters, genre, paging position and loaded
 * items.
 */
package com.bridador.tv

import org.json.JSONObject

class DiscoveryState(val scope: List<String>) {
    var selected = 0
    var kind = "genre"
    var filters = CatalogFilters()
    var genre = ""
    var genres: List<String> = emptyList()
    var page = 1
    var lastPage = 1
    var items: List<JSONObject> = emptyList()
}
