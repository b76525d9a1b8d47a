/*
 * Posts a reaction kind, then updates the sending detail page: its loading state is cleared, and
 * either the returned data is shown or a failure toast appears.
 */
package com.bridador.tv

import android.widget.Toast
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

internal suspend fun sendReaction(activity: MainActivity, detailPage: DetailPage, path: String, kind: String, token: String) {
    val result = runCatching { activity.api.post("$path/reactions", JSONObject().put("reaction", kind), token).getJSONObject("data") }
    currentCoroutineContext().ensureActive()
    // A reply for a page that is no longer current is dropped, loading state included.
    if (activity.currentDetail !== detailPage) return
    detailPage.reactionLoading(false)
    result.onSuccess(detailPage::showReactions)
    if (result.isFailure) Toast.makeText(activity, "رأی ثبت نشد. دوباره تلاش کنید.", Toast.LENGTH_LONG).show()
}
