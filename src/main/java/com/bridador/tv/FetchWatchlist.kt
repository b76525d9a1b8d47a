/*
 * Adds a title to the signed-in account's bookmarks or removes it, then reports the saved state
 * through done. bookmarkId is shared across calls: an add stores the server's id, and a remove
 * uses that id and then clears it. Feedback is only given while page is still the current detail.
 */
package com.bridador.tv

import android.widget.Toast
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun fetchWatchlist(
    activity: MainActivity,
    page: DetailPage,
    done: (Boolean) -> Unit,
    add: Boolean,
    type: String,
    titleId: String,
    bookmarkId: Ref.ObjectRef<String?>
) {
    val token = AuthSession(activity).current()?.token
    if (token.isNullOrBlank()) {
        if (activity.currentDetail === page) {
            Toast.makeText(activity, "برای ذخیره این عنوان در نشان‌شده‌ها باید وارد حساب شوید.", Toast.LENGTH_LONG).show()
            // Without a session, done gets the state from before the toggle.
            done(!add)
        }
        return
    }
    // Null means the bookmarks could not be updated.
    val saved: Boolean? = runCatching {
        if (add) {
            // If savedBookmark yields no id, saved ends up null and is treated like an error.
            AccountPayload.savedBookmark(
                activity.api.post("account/bookmarks", JSONObject().put("type", type).put("id", titleId.toIntOrNull() ?: titleId), token)
            )?.let { id ->
                bookmarkId.element = id
                true
            }
        } else {
            // With no stored id nothing is deleted, and the title counts as not saved.
            val id = bookmarkId.element ?: return@runCatching false
            activity.api.delete("account/bookmarks/$id", token)
            bookmarkId.element = null
            false
        }
    }.getOrNull()
    if (activity.currentDetail === page) {
        if (saved == null) Toast.makeText(activity, "نشان‌شده‌ها به‌روز نشد. دوباره تلاش کنید.", Toast.LENGTH_SHORT).show()
        // On failure saved is null, so done gets !add; a failed add, for example, reports false.
        done(saved ?: !add)
    }
}
