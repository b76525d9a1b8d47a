/*
 * Bookmarks a title when a session token exists, then opens its detail page in every case. The
 * post runs in a lifecycle-bound coroutine, and a null result only adds a toast before the detail
 * opens.
 */
package com.bridador.tv

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class PromptBookmarkLoginPage(
    private val activity: MainActivity,
    private val item: JSONObject,
    private val returnTo: () -> Unit
) : () -> Unit {
    override fun invoke() {
        val token = AuthSession(activity).current()?.token.orEmpty()
        if (token.isBlank()) { activity.detail(item, returnTo); return }
        activity.lifecycleScope.launch {
            val type = if (activity.isSeries(item)) "series" else "movie"
            // A non-numeric id skips the request, so saved stays null and the failure toast still
            // appears.
            val id = item.optString("id").toIntOrNull()
            // runCatching turns any post or parse error into null, the same as no bookmark coming
            // back.
            val saved = if (id != null) runCatching { AccountPayload.savedBookmark(activity.api.post("account/bookmarks", JSONObject().put("type", type).put("id", id), token)) }.getOrNull() else null
            // A request cancelled with the activity ends here, with no toast and no detail.
            ensureActive()
            if (saved == null) Toast.makeText(activity, "نشان‌شده‌ها به‌روز نشد. دوباره تلاش کنید.", Toast.LENGTH_SHORT).show()
            activity.detail(item, returnTo)
        }
    }
}
