/*
 * Loads the signed-in user's lists for the detail item, queried by the item's id and by whether it
 * is a series or a movie, and passes them to the page.
 */
package com.bridador.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

internal suspend fun CoroutineScope.showDetailLoadUserLists(
    activity: MainActivity,
    item: JSONObject,
    page: DetailPage,
    returnTo: () -> Unit,
) {
    val kind = if (activity.isSeries(item)) "series" else "movie"
    // runCatching turns a failed request or parse into a result, so a failure leaves the page
    // without a list update instead of throwing.
    val result = runCatching {
        val json =
            activity.api.get(
                "user-lists?kind=$kind&title=${item.optString("id")}",
                AuthSession(activity).current()?.token,
            )
        UserListPayload.items(UserListPayload.data(json))
    }
    // Throws if the scope was cancelled during the request, so a cancelled load never updates the
    // page.
    ensureActive()
    // The identity check drops results that arrive after another detail page has become current.
    if (activity.currentDetail === page) {
        result.onSuccess {
            page.userLists(it, ShowDetailUserListSelected(activity, item, returnTo))
        }
    }
}
