/*
 * Fetches the reactions under the path's data object and shows them on the page. Any failure
 * passes null.
 */
package com.bridador.tv

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun showDetailReactions(
    activity: MainActivity,
    page: DetailPage,
    path: String,
) {
    val result = runCatching {
        activity.api.get("$path/reactions", AuthSession(activity).current()?.token).getJSONObject("data")
    }
    coroutineContext.ensureActive()
    // The reactions are skipped if another detail page became current while the request ran.
    if (activity.currentDetail === page) page.showReactions(result.getOrNull())
}
