/*
 * Builds a right-to-left TV screen that lists artists in a paged grid, with a search field, three
 * role filter buttons, a status panel and a footer row. show() builds the views and either
 * restores the list already held in ArtistsState or starts a fresh fetch. Search and role changes
 * reset position and focus, then fetch page one. fetch runs repository.browse in a coroutine, then
 * replaces or extends state.people, and render hands the list to the People adapter. Scrolling,
 * card focus and each finished load call loadIfNearEnd, which asks for the next page once the last
 * row is in view.
 */
package com.bridador.tv

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The state object is also passed to onOpen, so a page built with the same state can restore its
 * search, role, list, position and focused card.
 */
internal class ArtistsPage(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val repository: ArtistsRepository,
    private val onNav: (String) -> Unit,
    private val onOpen: (JSONObject, ArtistsState) -> Unit,
    val state: ArtistsState = ArtistsState(),
) {
    private val ui = TvUi(activity)
    private val adapter = People()
    private lateinit var query: EditText
    private lateinit var grid: RecyclerView
    /**
     * Stays null until show() runs, and loadIfNearEnd returns early while it is null.
     */
    private var manager: GridLayoutManager? = null
    private lateinit var status: LinearLayout
    private lateinit var footer: LinearLayout
    private lateinit var roles: LinearLayout
    private lateinit var count: TextView
    /**
     * The one running browse job. fetch cancels it before starting another, and loadIfNearEnd
     * checks isActive so a page is not requested twice.
     */
    private var request: Job? = null
    /**
     * Id of the card to focus once it is bound, copied from the saved state. onBindViewHolder
     * clears it after one use, and a new search or role clears it too.
     */
    private var pendingFocus = state.focusId

    fun show() {
        val root = ui.column().apply {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(ui.ink)
        }
        root.addView(
            ui.row().apply {
                setPadding(ui.dp(40), ui.dp(14), ui.dp(40), ui.dp(8))
                addView(
                    ui.column().apply {
                        addView(ui.text("هنرمندان", 26f, bold = true))
                        addView(
                            ui.text("بازیگران و کارگردان\u200cهای نمایش", 12f, color = ui.muted),
                            ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(4) },
                        )
                    },
                    ui.lp(0, WRAP_CONTENT).apply { weight = 1f },
                )
                // A restored page shows its count at once, and otherwise a loading label waits for
                // render().
                count = ui.text(
                    if (state.ready) summary() else "در حال دریافت…",
                    12f,
                    color = ui.muted,
                )
                addView(count)
            },
            ui.lp(MATCH_PARENT, 64),
        )
        root.addView(
            ui.row().apply {
                setPadding(ui.dp(40), 0, ui.dp(40), 0)
                query = EditText(activity).apply {
                    setText(state.search)
                    hint = "جستجوی نام هنرمند…"
                    textSize = 13f
                    typeface = ui.regular
                    isSingleLine = true
                    setTextColor(ui.foreground)
                    setHintTextColor(ui.muted)
                    background = ui.shape(ui.panel, ui.border, 8)
                    setPadding(ui.dp(14), 0, ui.dp(14), 0)
                    imeOptions = EditorInfo.IME_ACTION_SEARCH
                    // Search, Done and Go actions all run the search, and so does a raw Enter
                    // key-down for keyboards that send no action. Returning true consumes the
                    // event.
                    setOnEditorActionListener { _, action, event ->
                        if (action in listOf(
                                EditorInfo.IME_ACTION_SEARCH,
                                EditorInfo.IME_ACTION_DONE,
                                EditorInfo.IME_ACTION_GO,
                            ) || (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
                        ) {
                            apply(text.toString())
                            true
                        } else false
                    }
                    // Hides the soft keyboard as soon as focus leaves the field, for example when
                    // D-pad navigation moves to another view.
                    setOnFocusChangeListener { _, focused -> if (!focused) hideKeyboard() }
                }
                addView(query, ui.lp(0, 38).apply {
                    weight = 1f
                    marginEnd = ui.dp(8)
                })
                addView(
                    ui.action("جستجو", "search", primary = true) { apply(query.text.toString()) },
                    ui.lp(114, 38),
                )
            },
            ui.lp(MATCH_PARENT, 46),
        )
        root.addView(
            HorizontalScrollView(activity).apply {
                isHorizontalScrollBarEnabled = false
                roles = ui.row().apply { setPadding(ui.dp(34), ui.dp(8), ui.dp(34), ui.dp(4)) }
                addView(roles)
            },
            ui.lp(MATCH_PARENT, 48),
        )
        // Must run after roles is assigned just above, because drawRoles adds its buttons to that
        // row.
        drawRoles()
        status = ui.column().apply {
            gravity = Gravity.CENTER
            visibility = GONE
            setPadding(ui.dp(40), ui.dp(24), ui.dp(40), ui.dp(16))
        }
        root.addView(status, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        // Column count follows the screen width in dp, between 4 and 7 columns.
        val width = activity.resources.displayMetrics.widthPixels /
            activity.resources.displayMetrics.density - 64
        // Worked example: a width of 1920 px at density 2 gives 960 - 64 = 896 dp, and 896 / 158 =
        // 5.67, which truncates to 5 columns. At 1280 px and density 2 the result is 576 / 158 =
        // 3.6, which truncates to 3 and is raised to 4.
        manager = GridLayoutManager(activity, (width / 158).toInt().coerceIn(4, 7))
        grid = RecyclerView(activity).apply {
            id = View.generateViewId()
            layoutManager = manager
            adapter = this@ArtistsPage.adapter
            itemAnimator = null
            clipToPadding = true
            clipChildren = true
            setPadding(ui.dp(34), ui.dp(6), ui.dp(34), ui.dp(18))
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State,
                ) {
                    outRect.set(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(8))
                }
            })
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Only vertical movement counts, and layout passes report dx and dy as zero,
                    // so they are filtered out.
                    if (dy != 0) loadIfNearEnd()
                }
            })
        }
        root.addView(grid, ui.lp(MATCH_PARENT, 0).apply { weight = 1f })
        footer = ui.row().apply {
            setPadding(ui.dp(40), ui.dp(6), ui.dp(40), ui.dp(10))
            gravity = Gravity.CENTER_VERTICAL
            visibility = GONE
        }
        root.addView(footer, ui.lp(MATCH_PARENT, 50))
        activity.setContentView(
            TvNavigationShell(activity, root, "artists", onNav),
        )
        // A restored page reuses the saved list, with no network call, and scrolls back to the
        // saved first row. The check is posted so it runs after layout, when the last visible
        // position is known.
        if (state.ready) {
            render()
            manager?.scrollToPosition(state.firstVisible)
            grid.post { loadIfNearEnd() }
        } else fetch(more = false)
    }

    /**
     * Saves the scroll position for a later restore. NO_POSITION (-1) becomes 0, and a null
     * manager keeps the old value. It also cancels any running request.
     */
    fun dispose() {
        state.firstVisible = manager?.findFirstVisibleItemPosition()
            ?.coerceAtLeast(0) ?: state.firstVisible
        request?.cancel()
    }

    private fun hideKeyboard() {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(query.windowToken, 0)
    }

    /**
     * Trims the text, drops the saved position and focus target, and reloads from page one.
     */
    private fun apply(value: String) {
        state.search = value.trim()
        state.firstVisible = 0
        state.focusId = null
        pendingFocus = null
        hideKeyboard()
        fetch(more = false)
    }

    private fun role(value: String) {
        // Returns only when the role is unchanged and a list is loaded. After a failed fetch,
        // ready is false, so pressing the same role fetches again.
        if (state.role == value && state.ready) return
        state.role = value
        state.firstVisible = 0
        state.focusId = null
        pendingFocus = null
        drawRoles()
        fetch(more = false)
    }

    /**
     * Rebuilds all three buttons on every call, so the highlight always follows state.role.
     */
    private fun drawRoles() {
        roles.removeAllViews()
        listOf("all" to "همه", "actor" to "بازیگر", "director" to "کارگردان")
            .forEach { (value, label) ->
                val selected = state.role == value
                val button = ui.action(
                    label,
                    if (selected) "people" else null,
                ) { role(value) }
                // Selected and focused buttons get the accent text and the tinted fill. The border
                // is white while focused, accent-tinted when selected but not focused, and the
                // normal border colour otherwise.
                fun paint(focused: Boolean) {
                    button.setTextColor(if (selected || focused) ui.accent else ui.foreground)
                    button.background = ui.shape(
                        if (selected || focused) 0x28ff6b35 else ui.panel,
                        if (focused) 0xffffffff.toInt() else if (selected) 0x70ff6b35 else ui.border,
                        7,
                    )
                }
                paint(false)
                button.setOnFocusChangeListener { _, focused ->
                    paint(focused)
                    button.animate()
                        .scaleX(if (focused) 1.035f else 1f)
                        .scaleY(if (focused) 1.035f else 1f)
                        .setDuration(130)
                        .start()
                }
                // The director button is wider to fit its longer label.
                roles.addView(button, ui.lp(if (value == "director") 124 else 108, 34, 4))
            }
    }

    /**
     * The count of loaded people, followed by a continuation marker whenever nextPage is not null.
     */
    private fun summary(): String =
        "${ui.fa(state.people.size)} هنرمند" + if (state.nextPage != null) "  •  ادامه دارد" else ""

    private fun loadIfNearEnd() {
        // Does nothing before the first load, after the last page, or while a request is running.
        if (!state.ready || state.nextPage == null || request?.isActive == true) return
        val current = manager ?: return
        val last = current.findLastVisibleItemPosition()
            .takeIf { it != RecyclerView.NO_POSITION } ?: return
        // Fires when the last visible item is within the final row. With 40 items and 5 columns,
        // it fires once position 35 or later is visible.
        if (last >= adapter.itemCount - current.spanCount) fetch(more = true)
    }

    private fun loadingRow(message: String) {
        footer.removeAllViews()
        footer.visibility = VISIBLE
        footer.addView(ProgressBar(activity), ui.lp(24, 24))
        footer.addView(
            ui.text(message, 12f, color = ui.muted),
            ui.lp(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = ui.dp(12) },
        )
    }

    private fun fetch(more: Boolean) {
        // A further-page request is ignored while one is running or when no next page exists. A
        // fresh request always goes ahead.
        if (more && (request?.isActive == true || state.nextPage == null)) return
        // Cancelling first lets a new search or role replace a page load that is still running, so
        // stale results cannot overwrite the new ones.
        request?.cancel()
        val page = if (more) state.nextPage ?: return else 1
        // Snapshots the list at request time, and the merge below builds on this snapshot.
        val current = if (more) state.people else emptyList()
        // A further page keeps the grid visible and shows a spinner in the footer. A fresh list
        // hides the grid and shows a centred spinner in the status panel.
        if (more) loadingRow("دریافت هنرمندان بیشتر…") else {
            footer.visibility = GONE
            status.visibility = VISIBLE
            status.removeAllViews()
            grid.visibility = INVISIBLE
            count.text = "در حال دریافت…"
            status.addView(ProgressBar(activity), ui.lp(32, 32))
            status.addView(
                ui.text("در حال دریافت فهرست…", 13f, color = ui.muted),
                ui.lp(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = ui.dp(12) },
            )
        }
        request = scope.launch {
            try {
                val directory = repository.browse(state.search, state.role, page)
                // Stops here if the job was cancelled while browse was running, so a superseded
                // response never reaches state or the views.
                coroutineContext.ensureActive()
                state.people = if (more) {
                    (current + directory.people).distinctBy { it.optString("id") }
                } else directory.people
                state.nextPage = directory.nextPage
                state.ready = true
                state.focusId = null
                render()
                // Only a fresh list jumps back to the top, and a further page leaves the scroll
                // position where it is.
                if (!more) manager?.scrollToPosition(0)
                // Posted so the next check sees the new layout. If a short page still fills less
                // than a screen, this chains into another load.
                grid.post { loadIfNearEnd() }
            } catch (error: CancellationException) {
                // Rethrown so cancellation ends the coroutine normally instead of showing the
                // error panel below.
                throw error
            } catch (_: Exception) {
                count.text = "دریافت هنرمندان انجام نشد"
                // A fresh list that fails shows the full error panel, and a later page is not
                // asked of the list it replaced. A failed further page keeps the current list in
                // place and the error goes in the footer.
                if (!more) {
                    // Clearing ready also makes role() accept the same role again as a retry.
                    state.ready = false
                    grid.visibility = INVISIBLE
                    status.visibility = VISIBLE
                    status.removeAllViews()
                    status.addView(ui.text("فهرست هنرمندان در دسترس نیست", 19f, bold = true))
                    status.addView(
                        ui.text("اتصال اینترنت را بررسی کنید و دوباره تلاش کنید.", 13f, color = ui.muted),
                        ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(12) },
                    )
                    // The retry button repeats the fresh load with the current search and role.
                    status.addView(
                        ui.action(
                            "تلاش دوباره",
                            "people",
                            primary = true,
                        ) { fetch(more = false) },
                        ui.lp(156, 40).apply { topMargin = ui.dp(16) },
                    )
                } else {
                    footer.removeAllViews()
                    footer.visibility = VISIBLE
                    footer.addView(
                        ui.text("ادامه فهرست دریافت نشد", 12f, color = ui.muted),
                        ui.lp(0, WRAP_CONTENT).apply { weight = 1f },
                    )
                    // The retry button asks again for the page that failed. nextPage was not
                    // changed by the failed request.
                    footer.addView(
                        ui.action(
                            "تلاش دوباره",
                            "people",
                            primary = true,
                        ) { fetch(more = true) },
                        ui.lp(156, 34),
                    )
                }
            }
        }
    }

    /**
     * Shows the grid, pushes state.people into the adapter and clears the footer. The status panel
     * is used only when the list is empty.
     */
    private fun render() {
        grid.visibility = VISIBLE
        count.text = summary()
        adapter.submit(state.people)
        footer.visibility = GONE
        footer.removeAllViews()
        status.visibility = if (state.people.isEmpty()) VISIBLE else GONE
        status.removeAllViews()
        if (state.people.isEmpty()) {
            status.addView(ui.text("هنرمندی پیدا نشد", 22f, bold = true))
            status.addView(
                ui.text("نام دیگری جستجو کنید یا فیلتر حرفه را تغییر دهید.", 13f, color = ui.muted),
                ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(10) },
            )
            // The clear button appears only when a search text or a non-default role could explain
            // the empty result.
            if (!state.search.isNullOrBlank() || state.role != "all") {
                status.addView(
                    ui.action("پاک کردن فیلترها", "filter") {
                        query.setText("")
                        // The role is set directly instead of through role(), which would start
                        // its own fetch before apply("") starts another.
                        state.role = "all"
                        drawRoles()
                        apply("")
                    },
                    ui.lp(190, 40).apply { topMargin = ui.dp(18) },
                )
            }
        }
    }

    /**
     * Stable ids come from the numeric id field. An id that does not parse falls back to the
     * position.
     */
    private inner class People : RecyclerView.Adapter<People.Holder>() {
        private var items = listOf<JSONObject>()
        init { setHasStableIds(true) }
        override fun getItemCount() = items.size
        /**
         * For example, id "512" gives 512, and an id with non-digits gives the position.
         */
        override fun getItemId(position: Int): Long =
            items[position].optString("id").toLongOrNull() ?: position.toLong()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(
                FrameLayout(activity).apply {
                    // Fixed 188 dp cells. Children are not clipped, so a focused card can scale
                    // and cast a shadow beyond its cell.
                    layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, ui.dp(188))
                    clipChildren = false
                    clipToPadding = false
                },
            )

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val person = items[position]
            // Each bind builds a new card, so the old one is removed first.
            holder.frame.removeAllViews()
            val card = ui.column().apply {
                gravity = Gravity.CENTER_HORIZONTAL
                background = ui.shape(ui.panel, ui.border, 12)
                setPadding(ui.dp(8), ui.dp(12), ui.dp(8), ui.dp(8))
                isFocusable = true
                isFocusableInTouchMode = true
                isClickable = true
                contentDescription = "آثار ${person.optString("name")}"
                addView(
                    ui.row().apply {
                        gravity = Gravity.CENTER
                        addView(
                            ui.portrait(person.optString("name"), person.optString("image")),
                            ui.lp(84, 84),
                        )
                    },
                    ui.lp(MATCH_PARENT, 84),
                )
                addView(
                    ui.text(person.optString("name"), 13f, bold = true).apply {
                        gravity = Gravity.CENTER
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    ui.lp(MATCH_PARENT, 40).apply { topMargin = ui.dp(8) },
                )
                addView(
                    ui.text("بیوگرافی و آثار", 10f, color = ui.muted).apply {
                        gravity = Gravity.CENTER
                    },
                )
                // Besides restyling, focusing a card also checks for paging, so D-pad movement
                // into the last row loads more even before any scroll.
                setOnFocusChangeListener { _, focused ->
                    background = ui.shape(
                        if (focused) 0xff232735.toInt() else ui.panel,
                        if (focused) ui.accent else ui.border,
                        12,
                    )
                    ui.cardFocus(this, focused)
                    elevation = ui.dp(if (focused) 8 else 0).toFloat()
                    if (focused) loadIfNearEnd()
                }
                setOnClickListener {
                    // Saves the position and the clicked id before leaving, so a page rebuilt from
                    // this state scrolls back and refocuses this card.
                    state.firstVisible = manager?.findFirstVisibleItemPosition()?.coerceAtLeast(0)
                        ?: state.firstVisible
                    state.focusId = person.optString("id")
                    onOpen(person, state)
                }
            }
            holder.frame.addView(card, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // Focus is requested after the card is attached, and only once, because pendingFocus
            // is cleared here.
            if (person.optString("id") == pendingFocus) {
                pendingFocus = null
                card.post { card.requestFocus() }
            }
        }

        // Appends only when the new list extends the current one with the same ids in front.
        fun submit(next: List<JSONObject>) {
            val previous = items
            // For example, 20 current items and 38 new ones with the same first 20 ids give an
            // insert of 18 items at position 20. A shorter, equal or reordered list resets the
            // whole adapter.
            val append = next.size > previous.size && previous.indices.all {
                next[it].optString("id") == previous[it].optString("id")
            }
            items = next
            if (append) notifyItemRangeInserted(previous.size, next.size - previous.size) else notifyDataSetChanged()
        }

        /**
         * Holds only the cell frame, which onBindViewHolder fills with a new card each time.
         */
        inner class Holder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)
    }
}
