/*
 * Builds a right-to-left TV screen that shows browse categories in a grid, loads them from the
 * API, and brings back scroll position and focus when the user returns. show() builds a header,
 * the grid and a status overlay stacked in one frame. It then either fetches or renders straight
 * from the cached CategoriesState. fetch() runs on the given scope and either stores the parsed
 * items and calls render(), or shows an error with a retry button. render() switches between the
 * grid and the empty-state overlay, then restores position and focus. The Cards adapter reads
 * state.items directly and writes the focused or opened category back into state, and every
 * deferred callback checks the disposed flag before touching views.
 */
package com.bridador.tv

import android.app.Activity
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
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

internal class CategoriesPage(
  private val activity: Activity,
  private val scope: CoroutineScope,
  private val api: Api,
  private val token: () -> String?,
  private val state: CategoriesState,
  private val onNav: (String) -> Unit,
  private val onOpen: (BrowseCategory) -> Unit,
) {
  private val ui = TvUi(activity)
  private val root = ui.column()
  private val adapter = Cards()
  /**
   * These three are set only in show(), so fetch() and render() must not run before it.
   */
  private lateinit var grid: RecyclerView
  private lateinit var count: TextView
  private lateinit var manager: GridLayoutManager
  private val status = ui.column()
  private var request: Job? = null
  private var pendingFocus: String? = null
  /**
   * Holds a dp value and is replaced in show() before the adapter creates any holder.
   */
  private var cardHeight = 120
  private var disposed = false

  fun show() {
    root.layoutDirection = View.LAYOUT_DIRECTION_RTL
    root.setBackgroundColor(ui.ink)
    root.addView(
      ui.row().apply {
        setPadding(ui.dp(32), ui.dp(24), ui.dp(32), ui.dp(18))
        addView(ui.column().apply {
          addView(ui.text("دسته‌بندی‌ها", 26f, bold = true))
          addView(ui.text("از حال‌وهوای دلخواهت شروع کن", 12f, ui.muted), ui.lp(-1, -2).apply { topMargin = ui.dp(9) })
        }, ui.lp(0, -2).apply { weight = 1f })
        count = ui.text("در حال دریافت…", 12f, ui.muted)
        addView(count, ui.lp(-2, -2).apply { marginEnd = ui.dp(18) })
        addView(ui.action("تازه‌سازی", "grid") {
          rememberPosition()
          fetch()
        }, ui.lp(122, 38))
      },
      ui.lp(-1, -2),
    )

    // Width is in dp. At 960 dp, content is 896, which gives 4 columns and a card height of
    // ((896-64)/4-16)*9/16 = 108. At 800 dp, content is 736, which gives 3 columns and a height of
    // 117.
    val width = activity.resources.displayMetrics.widthPixels / activity.resources.displayMetrics.density
    val content = width - 64f
    val columns = if (content >= 850f) 4 else 3
    // 16:9 cards sized from the available column width
    cardHeight = (((content - 64f) / columns - 16f) * 9f / 16f).toInt().coerceAtLeast(100)
    manager = GridLayoutManager(activity, columns)
    grid = RecyclerView(activity).apply {
      id = View.generateViewId()
      layoutManager = manager
      adapter = this@CategoriesPage.adapter
      itemAnimator = null
      clipChildren = true
      clipToPadding = true
      setPadding(ui.dp(24), ui.dp(4), ui.dp(24), ui.dp(22))
      addItemDecoration(object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
          // 8 dp on each side gives 16 dp between cards, matching the 16 subtracted per column in
          // cardHeight.
          outRect.set(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
        }
      })
    }

    status.gravity = Gravity.CENTER
    status.setPadding(ui.dp(32), ui.dp(36), ui.dp(32), ui.dp(36))
    root.addView(FrameLayout(activity).apply {
      addView(grid, FrameLayout.LayoutParams(-1, -1))
      addView(status, FrameLayout.LayoutParams(-1, -1))
    }, ui.lp(-1, 0).apply { weight = 1f })

    activity.setContentView(TvNavigationShell(activity, root, "categories", onNav))
    // A cached list is rendered without a network call.
    if (state.items == null) fetch() else render()
  }

  fun dispose() {
    rememberPosition()
    disposed = true
    request?.cancel()
  }

  private fun rememberPosition() {
    // Only a visible grid is saved, so a loading or empty screen doesn't overwrite the last real
    // position.
    if (!::grid.isInitialized || grid.visibility != View.VISIBLE) return
    state.firstVisible = manager.findFirstVisibleItemPosition().coerceAtLeast(0)
    // The offset is measured from the top padding so that scrollToPositionWithOffset in render()
    // puts the row back at the same pixel. If no view is found, it falls back to 0.
    state.offset = manager.findViewByPosition(state.firstVisible)?.top?.minus(grid.paddingTop) ?: 0
  }

  private fun fetch() {
    // Cancels any earlier load so only the newest result writes state.
    request?.cancel()
    // INVISIBLE keeps the grid's layout in place while the status overlay covers it.
    grid.visibility = View.INVISIBLE
    status.visibility = View.VISIBLE
    status.removeAllViews()
    status.addView(ProgressBar(activity), ui.lp(34, 34))
    status.addView(ui.text("در حال دریافت دسته‌بندی‌ها…", 14f, ui.muted), ui.lp(-2, -2).apply {
      topMargin = ui.dp(18)
    })
    count.text = "در حال دریافت…"

    request = scope.launch {
      try {
        val values = BrowseCategories.parse(api.get("categories", token()))
        // Throws if this job was cancelled while parsing, before state is written.
        ensureActive()
        if (disposed) return@launch
        state.items = values
        render()
      } catch (error: CancellationException) {
        // Rethrown so a cancelled load is never shown as a network error.
        throw error
      } catch (error: Exception) {
        if (disposed) return@launch
        // Focus is checked before the old status views, which may hold the focused retry button,
        // are removed.
        val restoreFocus = root.hasFocus()
        status.removeAllViews()
        count.text = "دریافت انجام نشد"
        status.addView(ui.text("دسته‌بندی‌ها در دسترس نیستند", 22f, bold = true))
        status.addView(ui.text(NetworkErrors.message(error), 13f, ui.muted), ui.lp(-2, -2).apply {
          topMargin = ui.dp(12)
        })
        val retry = ui.action("تلاش دوباره", "grid", true) { fetch() }
        status.addView(retry, ui.lp(165, 42).apply { topMargin = ui.dp(22) })
        // Posting defers the focus request until the new button is attached.
        if (restoreFocus) retry.post { if (!disposed) retry.requestFocus() }
      }
    }
  }

  private fun render() {
    // Also true when nothing has focus at all, such as right after setContentView.
    val restoreFocus = root.hasFocus() || activity.currentFocus == null
    val values = state.items.orEmpty()
    status.removeAllViews()
    count.text = "${ui.fa(values.size)} دسته برای کشف کردن"
    grid.visibility = if (values.isEmpty()) View.INVISIBLE else View.VISIBLE
    status.visibility = if (values.isEmpty()) View.VISIBLE else View.GONE

    if (values.isEmpty()) {
      status.addView(ui.text("دسته‌بندی‌ها به‌زودی اینجا هستند", 22f, bold = true))
      status.addView(ui.text("برای دیدن تازه‌ترین دسته‌ها دوباره بررسی کن.", 13f, ui.muted), ui.lp(-2, -2).apply {
        topMargin = ui.dp(12)
      })
      val retry = ui.action("بررسی دوباره", "grid", true) { fetch() }
      status.addView(retry, ui.lp(165, 42).apply { topMargin = ui.dp(22) })
      if (restoreFocus) retry.post { if (!disposed) retry.requestFocus() }
    }

    // A saved id that is no longer in the list falls back to the first category. An empty list
    // gives null.
    pendingFocus = state.focusId?.takeIf { focus -> values.any { it.id == focus } } ?: values.firstOrNull()?.id
    adapter.notifyDataSetChanged()
    if (values.isEmpty()) return

    // indexOfFirst returns -1 when nothing matches, so it is clamped to 0.
    val focusIndex = values.indexOfFirst { it.id == pendingFocus }.coerceAtLeast(0)
    // For example, a saved position of 40 with 12 items scrolls to 11. values is non-empty here,
    // so lastIndex is at least 0.
    manager.scrollToPositionWithOffset(state.firstVisible.coerceIn(0, values.lastIndex), state.offset)
    // Runs after layout. If the wanted card isn't among the laid-out views, it is scrolled to the
    // top and searched again on the next frame.
    grid.post {
      if (disposed || !restoreFocus) return@post
      val view = grid.findViewWithTag<View>("browse-category-$pendingFocus")
      if (view != null) view.requestFocus() else {
        manager.scrollToPositionWithOffset(focusIndex, 0)
        grid.post { if (!disposed) grid.findViewWithTag<View>("browse-category-$pendingFocus")?.requestFocus() }
      }
    }
  }

  private inner class Cards : RecyclerView.Adapter<Cards.Holder>() {
    init { setHasStableIds(true) }
    /**
     * Stable ids come from the category id, and this assumes state.items is set whenever the item
     * count is above zero.
     */
    override fun getItemId(position: Int) = state.items!![position].id.toLong()
    override fun getItemCount() = state.items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): Holder {
      // The height is fixed when the holder is created, so it uses the cardHeight that show()
      // computed.
      return Holder(FrameLayout(activity).apply { layoutParams = RecyclerView.LayoutParams(-1, ui.dp(cardHeight)) })
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
      val category = state.items!![position]
      // Holders are reused, so the previous card is cleared before a new one is added.
      holder.frame.removeAllViews()
      val view = browseCategoryCard(activity, category) { chosen ->
        state.focusId = chosen.id
        rememberPosition()
        onOpen(chosen)
      }
      // The card's own focus listener is kept and called first, then the focused id is recorded
      // for render() to restore.
      val base = view.onFocusChangeListener
      view.onFocusChangeListener = View.OnFocusChangeListener { v, focused ->
        base?.onFocusChange(v, focused)
        if (focused) state.focusId = category.id
      }
      holder.frame.addView(view, FrameLayout.LayoutParams(-1, -1))
    }

    inner class Holder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)
  }
}
