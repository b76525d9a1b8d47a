package com.bridador.tv

import org.json.JSONObject

/** Saved collection data and cursor. */
class CollectionsState(
    var items: List<JSONObject>? = null,
    var focusId: String? = null,
    var search: String = "",
    var sort: String = "newest",
    var firstVisible: Int = 0,
    var offset: Int = 0,
)
