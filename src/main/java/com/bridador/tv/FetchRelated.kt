/*
 * Fetches recommendations for the title at path and gives them to the page, or null on any
 * failure, along with a callback that repeats the request.
 */
package com.bridador.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal fun fetchRelated(
    scope: CoroutineScope,
    page: DetailPage,
    activity: MainActivity,
    path: String
) {
    scope.launch {
        val items = runCatching {
            activity.api.get("$path/recommendations", activity.contentToken()).optJSONArray("data")
                ?.objects()
                .orEmpty()
        }
        // If the scope was cancelled while the request ran, this throws and the page is not
        // updated.
        currentCoroutineContext().ensureActive()
        page.recommendations(
            items = items.getOrNull(),
            retry = FetchRelatedCallback(scope, page, activity, path)
        )
    }
}
