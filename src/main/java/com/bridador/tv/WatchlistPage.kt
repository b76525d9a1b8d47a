/*
 * Builds a TV screen that shows the signed-in user's bookmarked titles in a right-to-left poster
 * grid. It loads them page by page from the account bookmarks endpoint, and a long press removes a
 * title after a confirmation dialog. show() builds the views and then either renders rows already
 * held in the shared WatchlistState, seeds rows from a preview page, or starts load(). load,
 * removeLocal and reconcileSelected all write state.items and then call render, which passes the
 * list to the Posters adapter. Focus is tracked by a "type:id" key: a focused card writes
 * state.focusKey, and pendingFocus holds a key that still has to receive focus. dispose() saves
 * the scroll position and sets the flag that the coroutine, posted and dialog callbacks check
 * before they touch views.
 */
package com.bridador.tv

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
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

/**
 * A WatchlistState passed in from outside lets rows, scroll position and focus carry over to a new
 * page instance. A non-null preview supplies rows and makes removal local only, with no network
 * call. previewError shows only the failure message.
 */
class WatchlistPage(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val api: Api,
    private val session: AuthSession,
    private val onNav: (String) -> Unit,
    private val state: WatchlistState = WatchlistState(),
    private val preview: TitlePage? = null,
    private val previewError: Boolean = false,
    private val navKey: String = "account",
    private val heading: String = "لیست تماشای من",
    private val subtitle: String = "داستان‌هایی که برای بعد نگه داشته‌اید",
    private val onBack: (() -> Unit)? = null,
    private val onOpen: (JSONObject) -> Unit
) {
    /**
     * All views come from these helpers, and every lateinit view below is assigned in show(), so
     * show() must run before load, render or focusItem.
     */
    private val lounge = AccountLoungeUi(activity)
    private val ui = lounge.ui
    private val adapter = Posters()
    private lateinit var grid: RecyclerView
    private lateinit var manager: GridLayoutManager
    private lateinit var status: FrameLayout
    private lateinit var back: Button
    private lateinit var more: Button
    private lateinit var selection: TextView
    private lateinit var count: TextView
    /**
     * Holds either the running page load or the reconcile check, so dispose() cancels whichever
     * was started last.
     */
    private var request: Job? = null
    var mutation: Job? = null
    private var dialog: Dialog? = null
    /**
     * Starts from the saved focus key so the first render after a return lands on the card the
     * user left.
     */
    private var pendingFocus: String? = state.focusKey
    var disposed = false
    /**
     * Guards against overlapping loads. It is cleared in load's finally block, including when the
     * coroutine is cancelled.
     */
    private var loading = false

    /**
     * Identity of a row for de-duplication, removal and focus. A movie and a series that share an
     * id still get different keys.
     */
    private fun key(item: JSONObject) = "${item.optString("type")}:${item.optString("id")}"

    fun show() {
        // The token identifies whose list the state holds. Both preview modes share the fixed
        // owner "preview", so cached preview rows are never shown to a real account, and real rows
        // are never shown in a preview.
        val owner = if (preview == null && !previewError) session.current()?.token else "preview"
        // When the owner changes, for example after switching accounts, the cached rows, pages and
        // focus belong to someone else. They are dropped before anything is rendered.
        if (state.owner != owner) {
            state.clear()
            state.owner = owner
            pendingFocus = null
        }
        val root = ui.column().apply {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            background = lounge.background()
        }
        back = lounge.button(if (onBack == null) "بازگشت به حساب" else "بازگشت", "back") { leave() }
        root.addView(lounge.header(heading, subtitle, back))
        root.addView(ui.row().apply {
            background = lounge.panel(true)
            setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12))
            addView(lounge.badge("bookmark"), ui.lp(40, 40).apply { marginEnd = ui.dp(12) })
            addView(ui.column().apply {
                count = ui.text("انتخاب‌های شما", 15f, lounge.ivory, true).also { addView(it) }
                addView(ui.text("انتخاب برای جزئیات  ·  نگه‌داشتن انتخاب برای حذف", 10f, lounge.muted),
                    ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(6) })
            }, ui.lp(0, WRAP_CONTENT).apply { weight = 1f })
            addView(ui.text("مجموعه شخصی", 10f, lounge.copper))
        }, ui.lp(MATCH_PARENT, WRAP_CONTENT).apply {
            marginStart = ui.dp(32); marginEnd = ui.dp(32); bottomMargin = ui.dp(8)
        })
        status = FrameLayout(activity).apply {
            visibility = View.GONE
            setPadding(ui.dp(32), ui.dp(12), ui.dp(32), 0)
        }
        root.addView(status, ui.lp(MATCH_PARENT, 0).apply { weight = 1f })

        val screenWidth = activity.resources.displayMetrics.widthPixels / activity.resources.displayMetrics.density
        // Picks a column count from the screen width in dp. For example, 960dp gives (960 - 128) /
        // 155 = 5.37, so 5 columns. 1280dp gives 7.43, which is clamped to 6.
        val preferred = screenWidth.minus(128).div(155).toInt().coerceIn(3, 6)
        manager = GridLayoutManager(activity, preferred)
        grid = RecyclerView(activity).apply {
            id = View.generateViewId()
            layoutManager = manager
            adapter = this@WatchlistPage.adapter
            // Without item animations, the appended rows and the removals in submit take effect at
            // once, so a card is where focusItem expects it to be.
            itemAnimator = null
            setPadding(ui.dp(26), ui.dp(8), ui.dp(26), ui.dp(12))
            clipToPadding = true
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    outRect.set(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(9))
                }
            })
        }
        root.addView(grid, ui.lp(MATCH_PARENT, 0).apply { weight = 1f })

        val bottom = ui.row().apply {
            setPadding(ui.dp(32), ui.dp(6), ui.dp(32), ui.dp(16))
            selection = ui.text("", 10f, lounge.muted).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
            addView(selection, ui.lp(0, WRAP_CONTENT).apply { weight = 1f })
            // Loads the page after the last one received. When no further page is known, the click
            // does nothing.
            more = lounge.button("نمایش بیشتر") { state.nextPage?.let { load(it, append = true) } }
                .apply {
                    visibility = View.GONE
                    // Up from this button returns to the last focused card. Down is consumed so
                    // that focus cannot leave the page below it.
                    setOnKeyListener { _, code, event ->
                        when {
                            event.action == android.view.KeyEvent.ACTION_DOWN &&
                                code == android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                                state.focusKey?.let { focusItem(it) }
                                true
                            }
                            event.action == android.view.KeyEvent.ACTION_DOWN &&
                                code == android.view.KeyEvent.KEYCODE_DPAD_DOWN -> true
                            else -> false
                        }
                    }
                }
            addView(more, ui.lp(140, 34))
        }
        root.addView(bottom, ui.lp(MATCH_PARENT, 54))

        // Down from the back button enters the grid at the last focused card, or at the first row
        // if no card has had focus yet.
        back.setOnKeyListener { _, code, event ->
            if (code == android.view.KeyEvent.KEYCODE_DPAD_DOWN &&
                event.action == android.view.KeyEvent.ACTION_DOWN &&
                adapter.itemCount > 0
            ) {
                val target = state.focusKey ?: key(adapter.rows.first())
                focusItem(target)
                true
            } else {
                false
            }
        }

        activity.setContentView(TvNavigationShell(activity, root, navKey, onNav))
        // Order matters: a preview error wins over everything else. Preview rows are copied in
        // only when the state is still empty, so earlier local removals survive. Cached rows skip
        // the network entirely.
        when {
            previewError -> showMessage(
                "لیست تماشا در دسترس نیست",
                "ارتباط برقرار نشد. دوباره تلاش کنید.",
                retry = true
            )
            preview != null -> {
                if (state.items == null) {
                    state.items = preview.items
                    state.nextPage = preview.nextPage
                }
                render(restore = true)
            }
            state.items != null -> {
                render(restore = true)
                // Runs only after the cached rows are on screen, so a removal it triggers can
                // update the visible grid.
                reconcileSelected()
            }
            else -> load(1, append = false)
        }
    }

    /**
     * Must be called when the page leaves the screen. Later responses, posted focus requests and
     * dialog dismissals then leave the views alone.
     */
    fun dispose() {
        disposed = true
        // The layout manager exists only once show() has run.
        if (::manager.isInitialized) {
            // -1 (no visible row) is stored as 0, so a later scrollToPosition stays in range.
            state.firstVisible = manager.findFirstVisibleItemPosition().coerceAtLeast(0)
        }
        request?.cancel()
        mutation?.cancel()
        dialog?.dismiss()
    }

    /**
     * page 1 with append = false replaces the whole list and covers the grid with a loading
     * message. append = true adds rows below the existing ones and shows progress only on the
     * "more" button.
     */
    private fun load(page: Int, append: Boolean) {
        if (loading || disposed) return
        // Preview pages never fetch. In the error preview, the retry button only shows the same
        // message again.
        if (preview != null || previewError) {
            if (previewError) {
                showMessage(
                    "لیست تماشا در دسترس نیست",
                    "ارتباط برقرار نشد. دوباره تلاش کنید.",
                    retry = true
                )
            }
            return
        }
        val token = session.current()?.token
        if (token.isNullOrBlank()) {
            showMessage(
                "ابتدا وارد حساب شوید",
                "لیست تماشای شما پس از ورود در دسترس است."
            )
            return
        }
        loading = true
        if (append) {
            more.text = "در حال دریافت…"
            more.isEnabled = false
        } else {
            showMessage(
                "در حال دریافت مجموعه شما",
                "انتخاب‌های شما تا چند لحظه دیگر آماده‌اند.",
                loading = true
            )
        }
        request = scope.launch {
            try {
                val payload = api.get("account/bookmarks?page=$page", token)
                // A payload that cannot be parsed is treated like a network failure, so it reaches
                // the retry paths below.
                val titles = AccountPayload.titles(payload) ?: throw IllegalStateException("Empty response")
                ensureActive()
                // ensureActive covers cancellation. The disposed check covers a page that was
                // closed without its job being cancelled yet.
                if (disposed) return@launch
                // Row count before merging. After an append, the row at this index is the first
                // new one.
                val selectedBefore = state.items.orEmpty().size
                // distinctBy keeps the first copy of each key. A title that shifted into the next
                // server page after a removal therefore appears once, in its old place.
                state.items = if (append) {
                    (state.items.orEmpty() + titles.items).distinctBy(::key)
                } else {
                    titles.items
                }
                state.nextPage = titles.nextPage
                // After an append, focus moves to the first newly added title. If the new page
                // held only duplicates, there is no such row and focus stays put. A full reload
                // restores the saved focus.
                pendingFocus = if (append) {
                    state.items?.getOrNull(selectedBefore)?.let(::key)
                } else {
                    state.focusKey
                }
                // Appending keeps the current scroll, so restore is skipped and only the new row
                // is focused.
                render(restore = !append)
                if (append) {
                    pendingFocus?.let(::focusItem)
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // A failed append keeps the rows already shown and turns the "more" button into a
                // retry. A failed first load replaces the grid with a retry message.
                if (!disposed) {
                    if (append) {
                        more.text = "تلاش دوباره"
                        Toast.makeText(activity, NetworkErrors.message(exception), Toast.LENGTH_SHORT).show()
                    } else {
                        showMessage(
                            "لیست تماشا در دسترس نیست",
                            NetworkErrors.message(exception),
                            retry = true
                        )
                    }
                }
            } finally {
                // Runs on success, failure and cancellation, so a later load or retry is never
                // blocked.
                loading = false
                if (!disposed) more.isEnabled = true
            }
        }
    }

    /**
     * An empty list shows the empty-collection message instead of the grid. Otherwise the adapter
     * gets the full list. restore = true also scrolls to the saved position and focuses a card.
     */
    private fun render(restore: Boolean) {
        val items = state.items.orEmpty()
        if (items.isEmpty()) {
            adapter.submit(emptyList())
            count.text = "مجموعه شما هنوز خالی است"
            selection.text = ""
            showMessage(
                "داستان بعدی را انتخاب کنید",
                "در صفحه فیلم یا سریال، آن را به لیست تماشا اضافه کنید."
            )
            return
        }

        status.visibility = View.GONE
        grid.visibility = View.VISIBLE
        // The count uses Persian digits. The suffix marks that more pages remain, so the number
        // covers only the loaded rows.
        count.text = "${ui.fa(items.size)} عنوان برای تماشای بعدی${if (state.nextPage != null) " و بیشتر" else ""}"
        adapter.submit(items)
        more.visibility = if (state.nextPage != null) View.VISIBLE else View.GONE
        more.text = "نمایش بیشتر"

        if (restore) {
            manager.scrollToPosition(state.firstVisible)
            // Focus goes first to a pending target, then to the last focused card, then to the
            // first row.
            val target = pendingFocus ?: state.focusKey ?: key(items.first())
            focusItem(target)
        }
    }

    /**
     * Focuses the card with the given key. Focus is taken at once if the card is bound, otherwise
     * after scrolling. Failing both, pendingFocus lets onBindViewHolder take it when the card is
     * bound. An unknown key is ignored.
     */
    private fun focusItem(target: String) {
        val index = adapter.rows.indexOfFirst { key(it) == target }
        if (index < 0) return
        // هدف فوکوس را ذخیره می‌کنیم تا حتی اگر ویو در دسترس نباشد هم پیاده شود
        pendingFocus = target

        // The card is the only child of each holder's FrameLayout, so child 0 is the focusable
        // view.
        val holder = grid.findViewHolderForAdapterPosition(index)
        val view = (holder?.itemView as? ViewGroup)?.getChildAt(0)
        if (view?.requestFocus() == true) {
            pendingFocus = null
            return
        }

        manager.scrollToPosition(index)
        grid.post {
            // Gives up if a newer focusItem call has replaced the target, so only the latest D-pad
            // move wins.
            if (disposed || pendingFocus != target) return@post
            val settledHolder = grid.findViewHolderForAdapterPosition(index)
            val settledView = (settledHolder?.itemView as? ViewGroup)?.getChildAt(0)
            if (settledView?.requestFocus() == true) pendingFocus = null
        }
    }

    /**
     * Runs after returning from a title's details, where the user may have removed the bookmark.
     * It asks the server about that one title and drops it locally if it is no longer bookmarked.
     */
    private fun reconcileSelected() {
        // The flag is set by a card click and consumed here, so each visit to the details page
        // triggers at most one check.
        if (!state.reconcile) return
        state.reconcile = false
        // Only the focused title is checked, which is the one that was opened.
        val item = state.items.orEmpty().firstOrNull { key(it) == state.focusKey } ?: return
        val token = session.current()?.token ?: return
        request = scope.launch {
            try {
                val type = if (ui.series(item)) "series" else "movie"
                val payload = api.get("account/bookmarks/$type/${item.optString("id")}", token)
                val state = AccountPayload.bookmark(payload)
                ensureActive()
                // A response that cannot be parsed (null) leaves the row in place. Only an
                // explicit "not bookmarked" removes it.
                if (!disposed && state != null && !state.bookmarked) {
                    removeLocal(item)
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                // A failed check leaves the list unchanged.
            }
        }
    }

    /**
     * Asks for confirmation before deleting a bookmark. When the dialog closes, focus returns to
     * the card that opened it.
     */
    private fun confirmRemove(item: JSONObject, source: View) {
        // One delete at a time. A long press while a delete is running is ignored.
        if (mutation?.isActive == true) return
        val bookmarkId = item.optString("bookmark_id")
        // Without a bookmark id there is nothing to delete on the server. The literal text "null"
        // counts as missing.
        if (bookmarkId.isBlank() || bookmarkId == "null") return
        val popup = Dialog(activity).also { dialog = it }
        val box = ui.column().apply {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            background = lounge.panel(true)
            setPadding(ui.dp(26), ui.dp(24), ui.dp(26), ui.dp(24))
            addView(lounge.badge("bookmark"), ui.lp(44, 44))
            addView(ui.text("حذف از لیست تماشا؟", 21f, lounge.ivory, true),
                ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(16) })
            addView(ui.text("«${ui.name(item)}» از مجموعه شما حذف می‌شود.", 13f, lounge.muted),
                ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(10) })
        }
        val choices = ui.row()
        val keep = lounge.button("نگه‌داشتن عنوان") { popup.dismiss() }
        val remove = lounge.button("حذف از لیست") {
            popup.dismiss()
            // In preview mode the row is removed on screen only, and the server is not called.
            if (preview != null) {
                removeLocal(item)
                return@button
            }
            val token = session.current()?.token ?: return@button
            mutation = scope.launch {
                try {
                    api.delete("account/bookmarks/$bookmarkId", token)
                    ensureActive()
                    if (!disposed) removeLocal(item)
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                    if (!disposed) Toast.makeText(
                        activity,
                        "حذف انجام نشد. دوباره تلاش کنید.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        choices.addView(keep, ui.lp(0, 40).apply { weight = 1f; marginEnd = ui.dp(12) })
        choices.addView(remove, ui.lp(0, 40).apply { weight = 1f })
        box.addView(choices, ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(24) })
        popup.setContentView(box)
        popup.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popup.window?.setLayout(ui.dp(460), WRAP_CONTENT)
        // Gives focus back to the card only if it is still on screen. After a removal the card may
        // be gone, and removeLocal chooses the focus instead.
        popup.setOnDismissListener {
            if (!disposed && source.isShown) source.requestFocus()
        }
        popup.show()
        // Apply the dialog size again once it is shown.
        popup.window?.setLayout(ui.dp(460), WRAP_CONTENT)
        keep.requestFocus()
    }

    /**
     * Removes a row by key and picks which card to focus next. It reloads page 1 when the removal
     * leaves the loaded list empty but more pages exist. Otherwise it renders without scrolling.
     */
    internal fun removeLocal(item: JSONObject) {
        val items = state.items.orEmpty()
        // -1 (key not found) becomes 0, so the later lookup starts at the top.
        val removedIndex = items.indexOfFirst { key(it) == key(item) }.coerceAtLeast(0)
        val hadFocus = grid.hasFocus()
        val focusedKey = state.focusKey
        state.items = items.filterNot { key(it) == key(item) }
        val focusStillAvailable = focusedKey != null &&
            state.items.orEmpty().any { key(it) == focusedKey }
        // Focus stays on its card if that card survived. Otherwise it moves to the row that slid
        // into the removed slot. For example, removing C from A,B,C clamps index 2 to the new last
        // index 1, so B gets focus. An emptied list gives index -1 and no focus key.
        state.focusKey = if (focusStillAvailable) {
            focusedKey
        } else {
            state.items?.getOrNull(removedIndex.coerceAtMost(state.items.orEmpty().lastIndex))?.let(::key)
        }
        // If removal empties the loaded rows while more pages exist, the list is loaded again from
        // page 1, where the later rows have moved, instead of showing the empty message. Preview
        // rows have no pages to load, so they render.
        if (state.items.orEmpty().isEmpty() && state.nextPage != null && preview == null) {
            load(1, append = false)
            return
        }
        // The new target is stored as pending, so the adapter rebind can focus it even if the view
        // is not ready yet.
        pendingFocus = state.focusKey
        render(restore = false)
        // Focus is pulled back into the grid only if it was there before, so focus on the dialog's
        // source or elsewhere is not stolen.
        if (hadFocus && state.items.orEmpty().isNotEmpty()) state.focusKey?.let(::focusItem)
    }

    /**
     * A custom back handler replaces the default return to the account section.
     */
    private fun leave() {
        onBack?.invoke() ?: onNav("account")
    }

    /**
     * Replaces the grid with a single message panel. retry offers a reload of page 1, loading
     * offers no button, and any other message offers a way back.
     */
    private fun showMessage(
        title: String,
        body: String,
        retry: Boolean = false,
        loading: Boolean = false
    ) {
        grid.visibility = View.GONE
        status.visibility = View.VISIBLE
        more.visibility = View.GONE
        status.removeAllViews()
        val action = when {
            retry -> lounge.button("تلاش دوباره") { load(1, append = false) }
            loading -> null
            else -> lounge.button(if (onBack == null) "بازگشت به حساب" else "بازگشت", "back") { leave() }
        }
        status.addView(lounge.message(title, body, "bookmark", action), FrameLayout.LayoutParams(-1, -2))
        // The focus request is posted so it runs after the new panel is laid out. A loading panel
        // has no button to focus.
        if (!loading) action?.post { action.requestFocus() }
    }

    /**
     * Adapter whose rows mirror state.items, as passed in through submit. Each holder is an empty
     * FrameLayout whose single child card is rebuilt on every bind.
     */
    private inner class Posters : RecyclerView.Adapter<Posters.Holder>() {
        var rows: List<JSONObject> = emptyList()
            private set

        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
            FrameLayout(activity).apply {
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, ui.dp(252))
                clipChildren = false
                clipToPadding = false
            }
        )

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = rows[position]
            // Holders are recycled, so the previous card is removed before a new one is built for
            // this row.
            holder.host.removeAllViews()
            val card = ui.column().apply {
                id = View.generateViewId()
                isFocusable = true
                isFocusableInTouchMode = true
                isClickable = true
                background = lounge.panel()
                setPadding(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3))
                val caption = RailCaption.of(item).meta
                contentDescription =
                    "${ui.name(item)}، $caption، انتخاب برای جزئیات، نگه‌داشتن برای حذف"
            }
            // Layers from the back: the first letter of the title, the image when a usable URL
            // exists, a shade, and a "saved" badge in the bottom start corner. The letter stays
            // visible while the image loads or when there is none.
            val poster = FrameLayout(activity).apply {
                background = ui.shape(ui.panel, ui.panel, 13)
                clipToOutline = true
                addView(ui.text(ui.name(item).take(1), 40f, lounge.copper, true).apply {
                    gravity = Gravity.CENTER
                }, FrameLayout.LayoutParams(-1, -1))
                val url = ui.poster(item)
                if (url.isNotBlank() && url != "null") addView(
                    ui.image(url, 13),
                    FrameLayout.LayoutParams(-1, -1)
                )
                addView(View(activity).apply { background = GradientDrawableCompat.posterShade() },
                    FrameLayout.LayoutParams(-1, -1))
                addView(
                    ui.mediaBadge("در لیست شما", "saved", lounge.copper),
                    FrameLayout.LayoutParams(-2, -2, Gravity.START or Gravity.BOTTOM).apply {
                        marginStart = ui.dp(8)
                        bottomMargin = ui.dp(9)
                    }
                )
            }
            card.addView(poster, ui.lp(MATCH_PARENT, 183))
            card.addView(ui.text(ui.name(item), 12f, lounge.ivory, true).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(ui.dp(8), 0, ui.dp(8), 0)
            }, ui.lp(MATCH_PARENT, 23).apply { topMargin = ui.dp(7) })
            card.addView(ui.text(RailCaption.of(item).meta, 10f, lounge.muted).apply {
                maxLines = 1
                setPadding(ui.dp(8), 0, ui.dp(8), 0)
            }, ui.lp(MATCH_PARENT, 21))
            // The focused card saves its key and its name. This is the only place state.focusKey
            // follows D-pad movement.
            card.setOnFocusChangeListener { _, focused ->
                card.background = lounge.panel(focused, focused)
                poster.animate()
                    .scaleX(if (focused) 1.025f else 1f)
                    .scaleY(if (focused) 1.025f else 1f)
                    .setDuration(170)
                    .start()
                if (focused) {
                    state.focusKey = key(item)
                    selection.text = ui.name(item)
                    // Asks the parents to scroll so the whole focused card is visible.
                    card.requestRectangleOnScreen(Rect(0, 0, card.width, card.height), false)
                }
            }
            // Handles D-pad moves by hand in adapter order. While a focus move is still pending,
            // the target's row is used instead of this holder's position, so quick repeated
            // presses keep advancing.
            card.setOnKeyListener { _, code, event ->
                val resolvedPosition = pendingFocus?.let { target ->
                    rows.indexOfFirst { key(it) == target }.takeIf { it >= 0 }
                } ?: holder.bindingAdapterPosition
                val row = resolvedPosition
                if (row == RecyclerView.NO_POSITION || event.action != android.view.KeyEvent.ACTION_DOWN) {
                    return@setOnKeyListener false
                }
                when (code) {
                    // In the right-to-left grid, left means the next row index. It stops at the
                    // last column and the last item.
                    android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (row % manager.spanCount < manager.spanCount - 1 && row < rows.lastIndex) {
                            focusItem(key(rows[row + 1]))
                        }
                    }
                    // Right goes to the previous index. From the first column the key is not
                    // consumed, so focus may leave the grid, for example to the navigation shell.
                    android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (row % manager.spanCount > 0) focusItem(key(rows[row - 1]))
                        else return@setOnKeyListener false
                    }
                    // Down moves one grid line, clamped to the last item. For example, with 4
                    // columns and 10 items, row 6 goes to 9. From the last line it goes to the
                    // "more" button when that is shown.
                    android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (row / manager.spanCount < rows.lastIndex / manager.spanCount) {
                            focusItem(key(rows[(row + manager.spanCount).coerceAtMost(rows.lastIndex)]))
                        } else if (more.visibility == View.VISIBLE) more.requestFocus()
                    }
                    // The first grid line goes up to the back button. Any other row goes up one
                    // line by subtracting the column count.
                    android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                        if (row < manager.spanCount) back.requestFocus()
                        else focusItem(key(rows[row - manager.spanCount]))
                    }
                    else -> return@setOnKeyListener false
                }
                true
            }
            // Flags the item for reconcileSelected, because the details page may remove the
            // bookmark before the user returns.
            card.setOnClickListener {
                state.reconcile = true
                onOpen(item)
            }
            // The long press is consumed, so a click does not also fire.
            card.setOnLongClickListener {
                confirmRemove(item, card)
                true
            }
            holder.host.addView(card, FrameLayout.LayoutParams(-1, -1))
            // Only the card still awaiting focus may request it.
            if (key(item) == pendingFocus) {
                card.post {
                    if (!disposed && key(item) == pendingFocus && card.isAttachedToWindow) {
                        card.requestFocus()
                        pendingFocus = null
                    }
                }
            }
        }

        /**
         * When the new list only adds rows after an unchanged prefix, such as after an append or a
         * first fill from empty, just the new range is inserted. This keeps bound cards and their
         * focus in place. Any other change rebinds everything.
         */
        fun submit(next: List<JSONObject>) {
            val old = rows
            rows = next
            if (next.size >= old.size && old.indices.all { key(old[it]) == key(next[it]) }) {
                notifyItemRangeInserted(old.size, next.size - old.size)
            } else {
                notifyDataSetChanged()
            }
        }

        inner class Holder(val host: FrameLayout) : RecyclerView.ViewHolder(host)
    }
}
