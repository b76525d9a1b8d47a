/*
 * Defines the directory category value, parses the server's category list, and builds the
 * focusable card that opens one category.
 */
package com.bridador.tv

import android.app.Activity
import android.view.Gravity
import android.view.View
import org.json.JSONObject

/** One category of the directory; its id is numeric. */
data class BrowseCategory(val id: String, val name: String, val image: String = "")

object BrowseCategories {
    /** The categories answer's "data": entries with a numeric id and a name, first of each id, in server order. */
    fun parse(payload: JSONObject): List<BrowseCategory> = payload.getJSONArray("data").objects()
        .map { BrowseCategory(it.optString("id").trim(), it.optString("name").trim().takeUnless { n -> n == "null" }.orEmpty(), it.optString("image").takeUnless { i -> i == "null" }.orEmpty()) }
        .filter { it.name.isNotBlank() && it.id.toLongOrNull() != null }
        .distinctBy { it.id }
}

/** A focusable category card; a click opens [category]. */
fun browseCategoryCard(activity: Activity, category: BrowseCategory, onOpen: (BrowseCategory) -> Unit): View {
    val ui = TvUi(activity)
    return ui.column().apply {
        // The tag carries the id so findViewWithTag can locate the card again; focusable and
        // clickable let the D-pad reach and press it.
        tag = "browse-category-${category.id}"; gravity = Gravity.CENTER; isFocusable = true; isClickable = true
        contentDescription = category.name
        background = ui.gradient(ui.accent, ui.panel, 12)
        addView(ui.text(category.name, 17f, 0xFFFFFFFF.toInt(), bold = true).apply { gravity = Gravity.CENTER })
        // Each focus change is passed to ui.cardFocus with the view and whether it now has focus.
        setOnFocusChangeListener { view, focus -> ui.cardFocus(view, focus) }
        setOnClickListener { onOpen(category) }
    }
}
