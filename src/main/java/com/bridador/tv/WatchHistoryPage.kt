/*
 * Shows the signed-in account's watch history as a right-to-left TV poster grid, with paging,
 * removal and D-pad focus handling. show() builds the views, then either restores the list cached
 * in the shared WatchlistState or calls load(). load() fetches a page in a coroutine, merges it
 * into that state and calls render(), which fills the Posters adapter. focusItem and
 * onBindViewHolder share pendingFocus so that focus can land on a poster whose view is bound
 * later. A long press leads through confirmRemove and a server delete to removeLocal. dispose()
 * must run when leaving: it saves the scroll position, cancels jobs and sets disposed, so late
 * callbacks skip view work.
 */
package com.bridador.tv

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class WatchHistoryPage(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val api: Api,
    private val session: AuthSession,
    private val onNav: (String) -> Unit,
    private val state: WatchlistState = WatchlistState(),
    private val onBack: () -> Unit,
    private val onOpen: (JSONObject) -> Unit,
) {
    private val lounge = AccountLoungeUi(activity)
    private val ui = lounge.ui
    private val adapter = Posters()
    private lateinit var grid: RecyclerView
    private lateinit var manager: GridLayoutManager
    private lateinit var status: FrameLayout
    private lateinit var count: TextView
    private lateinit var selection: TextView
    private lateinit var more: Button
    private lateinit var back: Button
    /**
     * Allows only one load at a time. It is reset in load's finally block, so a cancelled or
     * failed request does not block later loads.
     */
    private var loading = false
    /**
     * Set only by dispose(). It is checked after each suspension point and inside posted
     * runnables, because those can run after the page has been left.
     */
    private var disposed = false
    private var dialog: Dialog? = null
    private var request: Job? = null
    private var mutation: Job? = null
    /**
     * Holds the "type:id" key of the item that should take focus once its view is bound. It is
     * cleared as soon as a requestFocus call succeeds.
     */
    private var pendingFocus: String? = state.focusKey

    fun show() {
        val owner = session.current()?.token
        // The cached state belongs to one token. Signing out or switching account clears it, so
        // the list is refetched and the old focus target is dropped.
        if (state.owner != owner) {
            state.clear()
            state.owner = owner
            pendingFocus = null
        }
        val shell = ui.column(); shell.layoutDirection = View.LAYOUT_DIRECTION_RTL; shell.background = lounge.background()
        back = lounge.button("بازگشت", "back", onBack)
        shell.addView(lounge.header(
            "تاریخچه تماشا",
            "فیلم و سریال‌هایی که در ۳۰ روز گذشته تماشا کرده‌اید",
            back,
        ))
        val intro = ui.row(); intro.background = lounge.panel(true); intro.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12))
        intro.addView(lounge.badge("clock"), ui.lp(40, 40).apply { marginEnd = ui.dp(12) })
        val introText = ui.column()
        count = ui.text("بازدیدهای اخیر", 15f, lounge.ivory, true)
        introText.addView(count)
        introText.addView(ui.text("انتخاب برای ادامه  ·  نگه‌داشتن انتخاب برای حذف", 10f, lounge.muted).apply { layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(6) } })
        intro.addView(introText, ui.lp(0, -2).apply { weight = 1f })
        shell.addView(intro, ui.lp(-1, -2).apply { marginStart = ui.dp(32); marginEnd = ui.dp(32); bottomMargin = ui.dp(8) })

        status = FrameLayout(activity).apply { visibility = View.GONE; setPadding(ui.dp(32), ui.dp(12), ui.dp(32), 0) }
        shell.addView(status, ui.lp(-1, 0).apply { weight = 1f })

        // Sets the column count from the screen width in dp: subtract 128, divide by 168, and
        // clamp to 3..6. For example, 960dp gives (960-128)/168 = 4.95, so 4 columns, and 1280dp
        // gives 6.85, clamped to 6.
        manager = GridLayoutManager(activity, ((activity.resources.displayMetrics.widthPixels / activity.resources.displayMetrics.density - 128) / 168).toInt().coerceIn(3, 6))
        grid = RecyclerView(activity).apply {
            layoutManager = manager; adapter = this@WatchHistoryPage.adapter; itemAnimator = null
            setPadding(ui.dp(26), ui.dp(8), ui.dp(26), ui.dp(12)); clipToPadding = true
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    outRect.set(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(9))
                }
            })
        }
        shell.addView(grid, ui.lp(-1, 0).apply { weight = 1f })

        val footer = ui.row(); footer.setPadding(ui.dp(32), ui.dp(6), ui.dp(32), ui.dp(16))
        selection = ui.text("عنوانی را برای جزئیات انتخاب کنید", 12f, lounge.ivory, true).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            setCompoundDrawablesRelative(lounge.ui.icon("play", lounge.copper, 14), null, null, null)
            compoundDrawablePadding = ui.dp(8)
        }
        footer.addView(selection, ui.lp(0, -2).apply { weight = 1f })
        more = lounge.button("نمایش بیشتر") { state.nextPage?.let { load(it, true) } }
        more.visibility = View.GONE
        footer.addView(more, ui.lp(140, 34))
        shell.addView(footer, ui.lp(-1, 54))

        // D-pad down on the back button jumps into the grid, to the last focused title or the
        // first row. It does this only when the grid has items; otherwise it returns false so the
        // default handling applies.
        back.setOnKeyListener { _, code, event ->
            if (code == KeyEvent.KEYCODE_DPAD_DOWN && event.action == KeyEvent.ACTION_DOWN && adapter.itemCount > 0) {
                focusItem(state.focusKey ?: key(adapter.rows.first())); true
            } else false
        }
        activity.setContentView(TvNavigationShell(activity, shell, "history", onNav))

        // A cached list is shown again without a network call, with its scroll position and focus
        // restored.
        if (state.items != null) render(restore = true)
        else load(1, append = false)
    }

    fun dispose() {
        disposed = true
        // Saves the scroll position for the next show(). findFirstVisibleItemPosition returns -1
        // when nothing is laid out, so the value is clamped to 0.
        if (::manager.isInitialized) state.firstVisible = manager.findFirstVisibleItemPosition().coerceAtLeast(0)
        request?.cancel(); mutation?.cancel(); dialog?.dismiss()
    }

    private fun load(page: Int, append: Boolean) {
        if (loading || disposed) return
        val token = session.current()?.token
        // With a missing or blank token, a sign-in message is shown and no request is made.
        if (token.isNullOrBlank()) {
            showMessage("ابتدا وارد حساب شوید", "تاریخچه تماشا پس از ورود در دسترس است.")
            return
        }
        loading = true
        if (append) {
            more.text = "در حال دریافت…"; more.isEnabled = false
        } else {
            showMessage("در حال دریافت تاریخچه", "بازدیدهای ۳۰ روز گذشته تا چند لحظه دیگر آماده‌اند.", loading = true)
        }
        request = scope.launch {
            try {
                val response = api.get("account/watch-history?page=$page", token)
                val result = AccountPayload.titles(response) ?: error("Empty response")
                // If the job was cancelled during the request, this throws CancellationException.
                // That exception is rethrown below, so a cancellation ends quietly instead of
                // showing as a network error.
                ensureActive()
                if (disposed) return@launch
                // Adds a derived "progress_label" field to each item, built from its progress,
                // remaining, watched and complete values.
                result.items.forEach { item ->
                    item.put("progress_label", WatchHistoryCaption.label(
                        item.optInt("progress"),
                        item.optInt("remaining_seconds"),
                        item.optInt("watched_seconds"),
                        item.optBoolean("complete"),
                    ))
                }
                // Records the count before merging, so an append can focus the first new title.
                // For example, with 24 items already shown, focus goes to index 24.
                val previousLast = state.items.orEmpty().size
                // distinctBy keeps the first occurrence of each key, so titles repeated on the
                // next page are not shown twice. If every new item is a duplicate,
                // getOrNull(previousLast) finds nothing and no focus target is set.
                state.items = if (append) (state.items.orEmpty() + result.items).distinctBy(::key) else result.items
                state.nextPage = result.nextPage
                pendingFocus = if (append) state.items?.getOrNull(previousLast)?.let(::key) else state.focusKey
                // A full load restores the saved scroll position and focus. An append keeps the
                // current position and moves focus straight to the first new title.
                render(restore = !append)
                if (append) pendingFocus?.let(::focusItem)
            } catch (error: CancellationException) { throw error
            } catch (error: Exception) {
                // An append failure keeps the grid, turns the button into a retry and shows a
                // toast. A first-page failure replaces the grid with an error panel that has a
                // retry button.
                if (!disposed) {
                    if (append) { more.text = "تلاش دوباره"; Toast.makeText(activity, NetworkErrors.message(error), Toast.LENGTH_SHORT).show() }
                    else showMessage("تاریخچه تماشا در دسترس نیست", NetworkErrors.message(error), retry = true)
                }
            } finally {
                loading = false
                // The button is re-enabled here even after an error, so "تلاش دوباره" can be
                // pressed; its click re-requests state.nextPage.
                if (!disposed) more.isEnabled = true
            }
        }
    }

    private fun render(restore: Boolean = false) {
        val items = state.items.orEmpty()
        // This runs for a first load with no results and also after the last title is removed when
        // there is no next page.
        if (items.isEmpty()) {
            adapter.submit(emptyList()); count.text = "تاریخچه شما هنوز خالی است"; selection.text = ""
            showMessage("هنوز بازدیدی ثبت نشده", "فیلم‌ها و سریال‌هایی که تماشا کنید، تا ۳۰ روز اینجا می‌مانند.")
            return
        }
        status.visibility = View.GONE; grid.visibility = View.VISIBLE
        // Adds " و بیشتر" to the count when the server reports further pages.
        count.text = ui.fa(items.size) + " عنوان در ۳۰ روز گذشته" + if (state.nextPage != null) " و بیشتر" else ""
        adapter.submit(items); more.visibility = if (state.nextPage != null) View.VISIBLE else View.GONE
        more.text = "نمایش بیشتر"
        if (restore) {
            manager.scrollToPosition(state.firstVisible)
            // The focus target is chosen in order: the pending key, then the saved key, then the
            // first title.
            focusItem(pendingFocus ?: state.focusKey ?: key(items.first()))
        }
    }

    private fun focusItem(target: String) {
        // An unknown key returns without changes. Focus goes to child 0 of the cell, which is the
        // poster card; the ring overlay is child 1.
        val position = adapter.rows.indexOfFirst { key(it) == target }.takeIf { it >= 0 } ?: return
        // Set before trying, so onBindViewHolder can finish the job if the view is not bound yet.
        pendingFocus = target
        (grid.findViewHolderForAdapterPosition(position)?.itemView as? ViewGroup)?.getChildAt(0)
            ?.let { if (it.requestFocus()) { pendingFocus = null; return } }
        // If the view is not bound, the grid scrolls and tries again after the next layout.
        // Whichever runs first, this post or the bind, clears pendingFocus.
        manager.scrollToPosition(position)
        grid.post {
            // The equality check lets a newer focus request override this one.
            if (!disposed && pendingFocus == target) (grid.findViewHolderForAdapterPosition(position)?.itemView as? ViewGroup)
                ?.getChildAt(0)?.let { if (it.requestFocus()) pendingFocus = null }
        }
    }

    private fun confirmRemove(item: JSONObject, source: View) {
        // While a delete is still running, further long presses are ignored.
        if (mutation?.isActive == true) return
        // Stored in dialog so that dispose() can dismiss it.
        val modal = Dialog(activity).also { dialog = it }
        val panel = ui.column(); panel.layoutDirection = View.LAYOUT_DIRECTION_RTL; panel.background = lounge.panel(true); panel.setPadding(ui.dp(26), ui.dp(24), ui.dp(26), ui.dp(24))
        panel.addView(lounge.badge("clock"), ui.lp(44, 44))
        panel.addView(ui.text("حذف از تاریخچه تماشا؟", 21f, lounge.ivory, true).apply { layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(16) } })
        panel.addView(ui.text("«${ui.name(item)}» از تاریخچه ۳۰ روز گذشته حذف می‌شود.", 13f, lounge.muted).apply { layoutParams = ui.lp(-1, -2).apply { topMargin = ui.dp(10) } })
        val actions = ui.row()
        val keep = lounge.button("نگه‌داشتن عنوان") { modal.dismiss() }
        val remove = lounge.button("حذف از تاریخچه") {
            modal.dismiss()
            val authToken = session.current()?.token ?: return@button
            // Any type other than "episode" (compared case-insensitively) is deleted as a movie.
            val type = if (item.optString("type").equals("episode", true)) "episode" else "movie"
            val id = item.optString("id").ifBlank { return@button }
            mutation = scope.launch {
                try {
                    api.delete("account/watch-history/$type/$id", authToken)
                    ensureActive()
                    // The title is removed from the list only after the server call succeeds. On
                    // failure the list stays as it is and a toast is shown.
                    if (!disposed) removeLocal(item)
                } catch (error: CancellationException) { throw error
                } catch (_: Exception) {
                    if (!disposed) Toast.makeText(activity, "حذف انجام نشد. دوباره تلاش کنید.", Toast.LENGTH_SHORT).show()
                }
            }
        }
        actions.addView(keep, ui.lp(0, 40).apply { weight = 1f; marginEnd = ui.dp(12) })
        actions.addView(remove, ui.lp(0, 40).apply { weight = 1f })
        panel.addView(actions, ui.lp(-1, -2).apply { topMargin = ui.dp(24) })
        modal.setContentView(panel); modal.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Returns focus to the poster that was long-pressed, provided it is still on screen.
        modal.setOnDismissListener { if (!disposed && source.isShown) source.requestFocus() }
        // Focus starts on the keep button rather than remove.
        modal.show(); modal.window?.setLayout(ui.dp(460), ViewGroup.LayoutParams.WRAP_CONTENT); keep.requestFocus()
    }

    private fun removeLocal(item: JSONObject) {
        val items = state.items.orEmpty()
        // If the item is not found, this is clamped to 0.
        val removedAt = items.indexOfFirst { key(it) == key(item) }.coerceAtLeast(0)
        val hadFocus = grid.hasFocus()
        state.items = items.filterNot { key(it) == key(item) }
        // Focus moves to the title that now sits at the removed index, or to the new last title.
        // For example, with 5 items and index 4 removed, min(4, 3) = 3, the new last title.
        // Removing index 2 focuses the title that used to be at index 3. An empty list gives null.
        state.focusKey = state.items.orEmpty().getOrNull(removedAt.coerceAtMost((state.items.orEmpty().size - 1).coerceAtLeast(0)))?.let(::key)
        // If the loaded page is now empty but the server has more pages, page 1 is reloaded
        // instead of showing the empty message.
        if (state.items.orEmpty().isEmpty() && state.nextPage != null) {
            load(1, append = false); return
        }
        pendingFocus = state.focusKey
        render()
        // Focus is moved only if the grid had focus when the removal was applied.
        if (hadFocus && state.items.orEmpty().isNotEmpty()) state.focusKey?.let(::focusItem)
    }

    private fun showMessage(title: String, text: String, retry: Boolean = false, loading: Boolean = false) {
        grid.visibility = View.GONE; status.visibility = View.VISIBLE; more.visibility = View.GONE
        status.removeAllViews()
        // Retry reloads page 1. A loading message gets no button. Any other message gets a back
        // button.
        val action = when {
            retry -> lounge.button("تلاش دوباره") { load(1, false) }
            !loading -> lounge.button("بازگشت", "back", onBack)
            else -> null
        }
        status.addView(lounge.message(title, text, "clock", action), FrameLayout.LayoutParams(-1, -2))
        // Posted so that focus is requested after the new views are laid out.
        if (!loading) action?.post { action.requestFocus() }
    }

    private inner class Posters : RecyclerView.Adapter<Posters.Holder>() {
        /**
         * Can be read from outside, but is replaced only through submit().
         */
        var rows = emptyList<JSONObject>(); private set
        override fun getItemCount() = rows.size
        /**
         * Each cell is 286dp tall, and clipping is turned off so children can draw past the cell
         * bounds.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(FrameLayout(activity).apply { layoutParams = RecyclerView.LayoutParams(-1, ui.dp(286)); clipChildren = false; clipToPadding = false })
        override fun onBindViewHolder(holder: Holder, position: Int) {
            // The cell is rebuilt on every bind, so the old poster and ring are removed first.
            val item = rows[position]; holder.host.removeAllViews()
            // A white outline shown only while the poster has focus. It is not focusable, so D-pad
            // focus never lands on it.
            val ring = View(activity).apply { isClickable = false; isFocusable = false; visibility = View.GONE; background = ui.shape(Color.TRANSPARENT, Color.WHITE, 12).apply { setStroke(ui.dp(4), Color.WHITE) } }
            // Focusing a poster saves its key as the restore target and shows its name in the
            // footer.
            val poster = ui.card(item, onFocus = { focused -> if (focused) { state.focusKey = key(item); selection.text = ui.name(item) }; ring.visibility = if (focused) View.VISIBLE else View.GONE }, onOpen = { onOpen(item) })
            poster.setOnLongClickListener { confirmRemove(item, poster); true }
            // The grid is laid out right to left, so DPAD left moves to the next item.
            poster.setOnKeyListener { _, code, event ->
                val current = holder.bindingAdapterPosition
                // A holder being removed reports NO_POSITION. The key is not consumed then, nor
                // for key-up events.
                if (current == RecyclerView.NO_POSITION || event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (code) {
                    // Left moves to the next title unless the poster is in the last column or is
                    // the last title. With 4 columns, index 3 gives 3 % 4 = 3, so the key is
                    // consumed without moving.
                    KeyEvent.KEYCODE_DPAD_LEFT -> if (current % manager.spanCount < manager.spanCount - 1 && current < rows.lastIndex) focusItem(key(rows[current + 1]))
                    // On the first column, right is passed on so focus can leave the grid.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> if (current % manager.spanCount > 0) focusItem(key(rows[current - 1])) else return@setOnKeyListener false
                    // On the top row, up goes to the back button.
                    KeyEvent.KEYCODE_DPAD_UP -> if (current < manager.spanCount) back.requestFocus() else focusItem(key(rows[current - manager.spanCount]))
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        val lastRow = rows.lastIndex / manager.spanCount
                        // The target is clamped to the last title, so the short final row can
                        // still be reached. With 4 columns and 10 items, index 7 is on row 1 and
                        // the last row is 2, so down targets 11, clamped to 9. From the last row,
                        // down goes to the "more" button if it is shown.
                        if (current / manager.spanCount < lastRow) focusItem(key(rows[(current + manager.spanCount).coerceAtMost(rows.lastIndex)]))
                        else if (more.visibility == View.VISIBLE) more.requestFocus()
                    }
                    else -> return@setOnKeyListener false
                }
                true
            }
            holder.host.addView(poster, FrameLayout.LayoutParams(-1, -1)); holder.host.addView(ring, FrameLayout.LayoutParams(-1, -1))
            // Posted because the view may not be attached yet. Both the key and attachment are
            // checked again before focusing.
            if (key(item) == pendingFocus) poster.post { if (!disposed && key(item) == pendingFocus && poster.isAttachedToWindow) { poster.requestFocus(); pendingFocus = null } }
        }
        fun submit(next: List<JSONObject>) {
            val previous = rows
            rows = next
            // The new list counts as an append when it is at least as long and every old key sits
            // at the same position. For example, going from 24 to 48 titles with the same first 24
            // inserts 24 rows at position 24, leaving the bound cells and focus in place. Any
            // other change rebinds everything.
            val append = next.size >= previous.size && previous.indices.all { key(previous[it]) == key(next[it]) }
            if (append) notifyItemRangeInserted(previous.size, next.size - previous.size) else notifyDataSetChanged()
        }
        inner class Holder(val host: FrameLayout) : RecyclerView.ViewHolder(host)
    }

    /**
     * The identity used for de-duplication, focus tracking and removal.
     */
    private fun key(item: JSONObject) = "${item.optString("type")}:${item.optString("id")}"
}
