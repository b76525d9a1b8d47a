package com.bridador.tv

import org.json.JSONObject

// Opening an item stores the current scroll position and focused item first.
internal class CardClickListener(private val page: CatalogPage) : (JSONObject) -> Unit {
    override fun invoke(clicked: JSONObject) {
        page.state.apply {
            firstVisible = page.manager.findFirstVisibleItemPosition().coerceAtLeast(0)
            focusId = page.itemKey(clicked)
        }
        page.onOpen(clicked, page.state)
    }
}
