/*
 * show builds the notifications screen once, and load then grows it one page at a time. load
 * fetches the next page with the session token, merges new items into items, and paints the whole
 * list again with any message, a retry button, and a button for the next page. Only one request
 * runs at a time. dispose cancels that request and stops any later painting.
 */
package com.bridador.tv

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The account's notifications, a page at a time (account/notifications?page=N), newest first as the server sends them. */
internal class NotificationsPage(
    private val activity: ComponentActivity,
    private val scope: CoroutineScope,
    private val api: Api,
    private val session: AuthSession,
    private val onNav: (String) -> Unit,
) {
    private val lounge = AccountLoungeUi(activity)
    private val ui = lounge.ui
    private val list = ui.column()
    /**
     * The single fetch in flight; each new load cancels the previous one.
     */
    private var request: Job? = null
    private var disposed = false
    /**
     * The page to fetch next. It starts at 1 and becomes null once the server reports no further
     * page, after which load does nothing.
     */
    private var nextPage: Int? = 1
    /**
     * Every item fetched so far, kept in arrival order across pages.
     */
    private val items = mutableListOf<AccountNotification>()

    fun show() {
        val root = ui.column().apply { layoutDirection = View.LAYOUT_DIRECTION_RTL; background = lounge.background() }
        val back = lounge.button("بازگشت", "back") { onNav("account") }
        root.addView(lounge.header("اعلان‌ها", "پیام‌های حساب شما", back))
        val scroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false }
        list.setPadding(ui.dp(32), 0, ui.dp(32), ui.dp(24))
        scroll.addView(list)
        root.addView(scroll, ui.lp(-1, 0).apply { weight = 1f })
        activity.setContentView(TvNavigationShell(activity, root, "account", onNav))
        // Focus is requested after layout, and only if the page has not been disposed by then.
        back.post { if (!disposed) back.requestFocus() }
        load()
    }

    fun dispose() { disposed = true; request?.cancel() }

    private fun load() {
        // Without a session the list paints a message and no request is made.
        val token = session.current()?.token ?: return paint("برای دیدن اعلان‌ها وارد حساب شوید.", null)
        val page = nextPage ?: return
        // Cancelling first means a repeated press restarts the fetch for this page instead of
        // running it twice.
        request?.cancel()
        request = scope.launch {
            try {
                // A null parse result is thrown as an error and goes down the retry path.
                val result = AccountPayload.notifications(api.get("account/notifications?page=$page", token)) ?: error("Empty response")
                if (disposed) return@launch
                // Items whose id is already listed are dropped, so overlapping pages never show a
                // notification twice.
                items += result.items.filterNot { incoming -> items.any { it.id == incoming.id } }
                nextPage = result.nextPage
                paint(if (items.isEmpty()) "اعلانی ندارید." else null, null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The retry button calls load again with nextPage unchanged, so the same page is
                // requested once more.
                if (!disposed) paint((error as? ApiMessageException)?.message ?: NetworkErrors.message(error)) { load() }
            }
        }
    }

    private fun paint(message: String?, retry: (() -> Unit)?) {
        // Each paint builds every row again from items.
        list.removeAllViews()
        for (item in items) list.addView(ui.column().apply {
            // Unread rows get the highlighted panel. The focus listener keeps that unread state
            // while adding the focus look.
            tag = "notification-${item.id}"; isFocusable = true; background = lounge.panel(!item.read)
            setPadding(ui.dp(18), ui.dp(14), ui.dp(18), ui.dp(14))
            setOnFocusChangeListener { _, focus -> background = lounge.panel(!item.read, focus) }
            addView(ui.text((if (item.read) "" else "● ") + item.title, 15f, lounge.ivory, true))
            if (item.body.isNotBlank()) addView(ui.text(item.body, 12f, lounge.muted), ui.lp(-1, -2).apply { topMargin = ui.dp(6) })
            if (item.date.isNotBlank()) addView(ui.text(ui.fa(item.date), 10f, lounge.muted), ui.lp(-1, -2).apply { topMargin = ui.dp(6) })
        }, ui.lp(-1, -2).apply { topMargin = ui.dp(10) })
        if (message != null) list.addView(ui.text(message, 14f, lounge.muted), ui.lp(-1, -2).apply { topMargin = ui.dp(16) })
        if (retry != null) list.addView(lounge.button("تلاش دوباره", "back", retry), ui.lp(160, 40).apply { topMargin = ui.dp(12) })
        // The next-page button appears only when there is at least one item and another page
        // exists. After an error it appears together with the retry button.
        if (nextPage != null && items.isNotEmpty()) list.addView(lounge.button("اعلان‌های بیشتر", "bell") { load() }, ui.lp(180, 40).apply { topMargin = ui.dp(12) })
    }
}
