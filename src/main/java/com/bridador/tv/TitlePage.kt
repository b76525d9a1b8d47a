/*
 * Holds one page of raw title JSON and an optional next page.
 */
package com.bridador.tv

import org.json.JSONObject

data class TitlePage(
    val items: List<JSONObject>,
    val nextPage: Int?,
)
