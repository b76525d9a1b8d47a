/*
 * Connects a CommentsPanel to the comment endpoints under path through Api. start binds the
 * panel's post, report and reaction callbacks, then loads the first page. load fetches pages,
 * merges appended pages by id, and passes the result to the panel and to onLoaded. A successful
 * post triggers a fresh reload. Every request runs in scope, and ensureActive after each call
 * keeps callbacks from firing once the coroutine is cancelled.
 */
package com.bridador.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class CommentThread(
    private val panel: CommentsPanel,
    private val scope: CoroutineScope,
    private val api: Api,
    private val path: String,
    private val onLoaded: ((List<JSONObject>, Int) -> Unit)? = null,
    private val token: () -> String?
) {
    /**
     * Last page loaded successfully; it only advances on success, so retrying a failed append
     * requests the same page again.
     */
    private var page = 1
    private var items = emptyList<JSONObject>()
    /**
     * Current load job: a full reload cancels it, while an append is skipped as long as it is
     * still active.
     */
    private var fetch: Job? = null

    fun start(onLogin: () -> Unit) {
        panel.bind(
            onLogin,
            { body, parent, done ->
                scope.launch {
                    // The token is read for each request, so a login that happens after start is
                    // still used.
                    val authToken = token()
                    if (authToken.isNullOrBlank()) return@launch done(
                        false,
                        "برای ارسال دیدگاه دوباره وارد حساب شوید."
                    )
                    // runCatching also catches CancellationException; ensureActive rethrows it so
                    // neither onSuccess nor onFailure runs after cancellation.
                    runCatching {
                        api.post(
                            path,
                            JSONObject().put("content", body).apply {
                                // parent_id is sent only for replies.
                                if (parent != null) put("parent_id", parent)
                            },
                            authToken
                        )
                    }.also { ensureActive() }
                    .onSuccess {
                        // The reload starts again from page 1 and replaces the list, so the new
                        // comment can appear.
                        done(
                            true,
                            it.optString("message", "دیدگاه شما ثبت شد.")
                        ); load()
                    }.onFailure { error ->
                        done(
                            false,
                            (error as? ApiMessageException)?.message
                                ?: "دیدگاه ارسال نشد. دوباره تلاش کنید."
                        )
                    }
                }
            },
            { id, done ->
                scope.launch {
                    val authToken = token()
                    if (authToken.isNullOrBlank()) {
                        ensureActive()
                        return@launch done(false)
                    }
                    // Any exception counts as a failed report; the response body is ignored.
                    val reported =
                        runCatching { api.post("$path/$id/report", JSONObject(), authToken) }
                            .isSuccess
                    ensureActive()
                    done(reported)
                }
            },
            { id, reaction, done ->
                scope.launch {
                    val authToken = token()
                    if (authToken.isNullOrBlank()) {
                        ensureActive()
                        return@launch done(null)
                    }
                    // done receives null if the call fails or the response has no "data" object.
                    val updated = runCatching {
                        api.post(
                            "$path/$id/reactions",
                            JSONObject().put("reaction", reaction),
                            authToken
                        ).getJSONObject("data")
                    }.getOrNull()
                    ensureActive()
                    done(updated)
                }
            }
        )
        load()
    }

    private fun load(append: Boolean = false) {
        if (append && fetch?.isActive == true) return
        fetch?.cancel()
        fetch = scope.launch {
            // For example, with page at 2, an append requests page 3, while a reload requests page
            // 1.
            val nextPage = if (append) page + 1 else 1
            runCatching { api.get("$path?page=$nextPage", token()) }
                .also { ensureActive() }
                .onSuccess { response ->
                    page = nextPage
                    val received = response.optJSONArray("data")?.objects().orEmpty()
                    // distinctBy keeps the first occurrence, so an already loaded copy wins over a
                    // duplicate on the new page.
                    items = if (append) (items + received).distinctBy {
                        it.optString(
                            "id"
                        )
                    } else received
                    // total falls back to the merged item count when the response omits it.
                    val total = response.optInt("total", items.size)
                    panel.show(
                        items,
                        total,
                        response.optBoolean("has_more"),
                        { load() },
                        { load(true) })
                    onLoaded?.invoke(items, total)
                }
                .onFailure {
                    // A failed append keeps the shown list and offers a retry; a failed reload
                    // shows a null list with total 0 and a retry through load().
                    if (append) panel.moreFailed { load(true) }
                    else panel.show(null, 0, false, { load() }) {}
                }
        }
    }
}
