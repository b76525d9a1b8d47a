/*
 * Captures every argument of activity.catalog at construction and replays that same call,
 * unchanged, each time the callback is invoked.
 */
package com.bridador.tv

internal class CatalogAction(private val activity: MainActivity, private val kind: String, private val state: CatalogState, private val genre: String, private val origin: () -> Unit, private val navKey: String, private val browseTitle: String, private val categoryId: String, private val searchId: Long) : () -> Unit {
    override fun invoke() {
        activity.catalog(kind, state, genre, origin, navKey, browseTitle, categoryId, searchId)
    }
}
