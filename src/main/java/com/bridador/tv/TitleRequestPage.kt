/*
 * Builds a right-to-left TV screen where a signed-in user asks for a movie or series by name and
 * browses a paged list of their earlier requests. show() builds a form column and a history
 * column, sets them as the activity content inside the navigation shell, focuses the title field
 * and loads page 1. dispose() cancels both pending coroutines and sets a flag that every coroutine
 * checks after its network call, so late replies never touch the views. A submit reply either
 * reveals a button that opens an already available title through onOpen, puts the new request at
 * the top of the list, or shows a message. wireFocus recomputes the D-pad neighbours whenever the
 * open or more buttons may have changed visibility.
 */
package com.bridador.tv

import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class TitleRequestPage(
  private val activity: ComponentActivity,
  private val scope: CoroutineScope,
  private val api: Api,
  private val session: AuthSession,
  private val onNav: (String) -> Unit,
  private val onOpen: (JSONObject) -> Unit
) {
  private val lounge = AccountLoungeUi(activity)
  private val ui = lounge.ui
  /**
   * At most one list load and one submit run at a time, because starting either one cancels the
   * job held here first.
   */
  private var listRequest: Job? = null
  private var submitRequest: Job? = null
  /**
   * Set only by dispose(); checked after each await and in the posted focus request so a closed
   * page never updates its views.
   */
  private var disposed = false

  /**
   * Assigned inside form() and history() during show(); wireFocus, paintKinds and paintList read
   * them, so none of these may run before show().
   */
  private lateinit var back: Button
  private lateinit var movie: Button
  private lateinit var series: Button
  private lateinit var titleField: EditText
  private lateinit var noteField: EditText
  private lateinit var submit: Button
  private lateinit var feedback: TextView
  private lateinit var open: Button
  private lateinit var listHost: LinearLayout
  private lateinit var more: Button

  /**
   * Holds "movie" or "series"; sent unchanged as the request kind and compared in paintKinds to
   * highlight the chosen button.
   */
  private var kind = "movie"
  private var page = 1
  /**
   * Null means the server reported no further page, which hides the more button and makes
   * load(false) return without a request.
   */
  private var nextPage: Int? = null
  /**
   * Rows shown in the history list, kept unique by id when pages are appended or a new request is
   * added.
   */
  private var items: List<TitleWish> = emptyList()
  /**
   * Blocks a second submit while one is in flight, whether it comes from the button or from the
   * keyboard action.
   */
  private var busy = false

  fun show() {
    val root = ui.column().apply {
      layoutDirection = View.LAYOUT_DIRECTION_RTL
      background = lounge.background()
    }
    back = lounge.button("بازگشت", "back") { onNav("account") }
    root.addView(lounge.header("درخواست فیلم و سریال", "اسمش را بنویسید تا به نمایش اضافه کنیم", back))
    val body = ui.row().apply {
      gravity = Gravity.TOP
      setPadding(ui.dp(32), 0, ui.dp(32), ui.dp(24))
    }
    // Both columns get zero width and share the row by weight, so the form takes about 1.08 parts
    // to the history's 1.
    body.addView(form(), ui.lp(0, ViewGroup.LayoutParams.MATCH_PARENT).apply {
      weight = 1.08f
      marginEnd = ui.dp(16)
    })
    body.addView(history(), ui.lp(0, ViewGroup.LayoutParams.MATCH_PARENT).apply { weight = 1f })
    root.addView(body, ui.lp(MATCH_PARENT, 0).apply { weight = 1f })
    // Runs after both columns exist, because it links views from the form and from the history
    // column.
    wireFocus()
    activity.setContentView(TvNavigationShell(activity, root, "account", onNav))
    // Posted so focus is requested after the new content is attached; the flag check covers
    // dispose() running before the post.
    titleField.post { if (!disposed) titleField.requestFocus() }
    load(true)
  }

  fun dispose() {
    disposed = true
    listRequest?.cancel()
    submitRequest?.cancel()
  }

  private fun form(): View {
    val form = ui.column().apply {
      background = lounge.panel(true)
      setPadding(ui.dp(20), ui.dp(18), ui.dp(20), ui.dp(18))
    }
    val heading = ui.row()
    heading.addView(lounge.badge("movies"), ui.lp(44, 44).apply { marginEnd = ui.dp(12) })
    heading.addView(ui.column().apply {
      addView(ui.text("چه چیزی را نداریم؟", 18f, lounge.ivory, true))
      addView(ui.text("اگر در آرشیو باشد، همان را برای تماشا باز می‌کنیم.", 11f, lounge.muted).apply {
        layoutParams = ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(6) }
      })
    }, ui.lp(0, WRAP_CONTENT).apply { weight = 1f })
    form.addView(heading)

    val choices = ui.row()
    movie = kindButton("فیلم", "movie")
    series = kindButton("سریال", "series")
    choices.addView(movie, ui.lp(0, 42).apply { weight = 1f; marginEnd = ui.dp(8) })
    choices.addView(series, ui.lp(0, 42).apply { weight = 1f })
    form.addView(choices, ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(16) })
    // Needs both movie and series assigned, so it is called only after both buttons are created.
    paintKinds()

    form.addView(ui.text("نام فیلم یا سریال", 11f, lounge.muted), ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(14) })
    // The lambda reads noteField lazily; it is assigned on the next lines and is only used once
    // the user acts on the keyboard.
    titleField = field("مثلاً میان‌ستاره‌ای", 120, EditorInfo.IME_ACTION_NEXT) { noteField.requestFocus() }
    form.addView(titleField, ui.lp(MATCH_PARENT, 48).apply { topMargin = ui.dp(6) })

    form.addView(ui.text("سال یا توضیح، اختیاری", 11f, lounge.muted), ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(12) })
    noteField = field("مثلاً ۲۰۱۴", 200, EditorInfo.IME_ACTION_DONE) { submit() }
    form.addView(noteField, ui.lp(MATCH_PARENT, 48).apply { topMargin = ui.dp(6) })

    submit = ui.action("ثبت درخواست", primary = true) { submit() }
    form.addView(submit, ui.lp(MATCH_PARENT, 42).apply { topMargin = ui.dp(16) })

    feedback = ui.text("", 12f, lounge.copper).apply {
      visibility = View.GONE
      setLineSpacing(ui.dp(3).toFloat(), 1f)
    }
    form.addView(feedback, ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(12) })

    // Starts with an empty click handler; showMatch replaces it with one that opens the matched
    // title.
    open = lounge.button("تماشای این عنوان", "play") {}.apply { visibility = View.GONE }
    form.addView(open, ui.lp(MATCH_PARENT, 40).apply { topMargin = ui.dp(12) })
    return form
  }

  private fun history(): View {
    val history = ui.column()
    history.addView(ui.text("درخواست‌های من", 16f, lounge.ivory, true))
    listHost = ui.column().apply { setPadding(0, ui.dp(12), 0, ui.dp(8)) }
    listHost.addView(ui.text("در حال دریافت درخواست‌ها…", 12f, lounge.muted))
    val scroll = ScrollView(activity).apply {
      isVerticalScrollBarEnabled = false
      isFocusable = false
      clipToPadding = false
      addView(listHost, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }
    history.addView(scroll, ui.lp(MATCH_PARENT, 0).apply {
      weight = 1f
      topMargin = ui.dp(8)
    })
    // Appends the next page through load(false); paintList shows it only while nextPage is not
    // null.
    more = lounge.button("درخواست‌های قبلی") { load(false) }.apply { visibility = View.GONE }
    history.addView(more, ui.lp(168, 36).apply { topMargin = ui.dp(8) })
    return history
  }

  private fun kindButton(label: String, value: String): Button =
    lounge.button(label) { selectKind(value) }.apply {
      contentDescription = label
      onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
        paintKinds()
        if (hasFocus) background = lounge.panel(true, true)
        animate().scaleX(if (hasFocus) 1.025f else 1f).scaleY(if (hasFocus) 1.025f else 1f).setDuration(150).start()
      }
    }

  private fun selectKind(value: String) {
    kind = value
    paintKinds()
  }

  private fun paintKinds() {
    movie.background = lounge.panel(kind == "movie", kind == "movie")
    series.background = lounge.panel(kind == "series", kind == "series")
    movie.setTextColor(if (kind == "movie") lounge.ivory else lounge.muted)
    series.setTextColor(if (kind == "series") lounge.ivory else lounge.muted)
  }

  private fun field(
    hint: String,
    limit: Int,
    action: Int,
    onDone: () -> Unit
  ): EditText = EditText(activity).apply {
    // A generated id lets wireFocus refer to the field in the nextFocus properties.
    id = View.generateViewId()
    this.hint = hint
    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    imeOptions = action
    isSingleLine = true
    textSize = 15f
    typeface = ui.regular
    setTextColor(lounge.ivory)
    setHintTextColor(0xFF777984.toInt())
    // Caps input length: 120 characters for the title and 200 for the note, as passed by form().
    filters = arrayOf(InputFilter.LengthFilter(limit))
    gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
    textDirection = View.TEXT_DIRECTION_RTL
    setPadding(ui.dp(14), 0, ui.dp(14), 0)
    background = lounge.panel()
    isFocusableInTouchMode = true
    onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
      background = lounge.panel(hasFocus, hasFocus)
    }
    setOnEditorActionListener { _, actionId, event ->
      val submitted = actionId == action || event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
      if (submitted) onDone()
      submitted
    }
  }

  private fun submit() {
    if (busy) return
    val title = titleField.text.toString().trim()
    val note = noteField.text.toString().trim()
    // Checked after trimming, so " a " becomes "a" with length 1 and is rejected without a
    // request.
    if (title.length < 2) {
      showFeedback("نام فیلم یا سریال را بنویسید.", true)
      return
    }
    val token = session.current()?.token
    if (token.isNullOrBlank()) {
      showFeedback("برای ثبت درخواست وارد حساب شوید.", true)
      return
    }

    // Locks the form and hides any open button from an earlier match before the request starts.
    busy = true
    submit.isEnabled = false
    open.visibility = View.GONE
    showFeedback("در حال ثبت…", false)
    submitRequest?.cancel()
    submitRequest = scope.launch {
      try {
        val body = JSONObject().put("kind", kind).put("title", title)
        if (note.isNotEmpty()) body.put("note", note)
        val response = api.post("account/title-requests", body, token)
        val wish = AccountPayload.storedWish(response)
        // Checked after the network call so a reply that arrives after dispose() is dropped.
        if (disposed) return@launch
        when {
          wish == null -> showFeedback("پاسخ سرور کامل نبود. دوباره تلاش کنید.", true)
          // A match in the catalogue is checked before creation, so an available title shows the
          // open button even if a request was also stored.
          wish.available && !wish.matchId.isNullOrBlank() -> showMatch(wish)
          wish.created && wish.wish != null -> {
            val created = wish.wish
            titleField.setText("")
            noteField.setText("")
            // Puts the new request first and drops an older row with the same id; with items [A,
            // B] and a new B', the list becomes [B', A].
            items = listOf(created) + items.filter { it.id != created.id }
            paintList()
            showFeedback(wish.message.ifBlank { "درخواست شما ثبت شد." }, false)
          }
          else -> showFeedback(wish.message.ifBlank { "این عنوان را قبلاً ثبت کرده‌اید." }, true)
        }
      } catch (error: CancellationException) {
        // Rethrown so that cancelling from dispose() or from a newer submit ends the coroutine
        // instead of showing an error message.
        throw error
      } catch (error: ApiMessageException) {
        if (!disposed) showFeedback(error.message ?: "درخواست ثبت نشد.", true)
      } catch (error: Exception) {
        if (!disposed) showFeedback(NetworkErrors.message(error), true)
      } finally {
        // Runs on success, failure and cancellation, so the button is always re-enabled and focus
        // links follow the new visibility of open.
        busy = false
        submit.isEnabled = true
        wireFocus()
      }
    }
  }

  /**
   * Shows the server message, labels the open button with the matched name and moves focus onto
   * it; the click passes type, id and name to onOpen.
   */
  private fun showMatch(stored: StoredTitleWish) {
    showFeedback(stored.message.ifBlank { "این عنوان در نمایش هست." }, false)
    open.visibility = View.VISIBLE
    open.text = "تماشای " + stored.matchName.ifBlank { "این عنوان" }
    open.setOnClickListener {
      onOpen(
        JSONObject()
          .put("type", stored.matchType)
          .put("id", stored.matchId)
          .put("name", stored.matchName)
      )
    }
    wireFocus()
    open.requestFocus()
  }

  private fun load(reset: Boolean) {
    // Without a token no request is made and the empty-list state is painted.
    val token = session.current()?.token
    if (token.isNullOrBlank()) {
      items = emptyList()
      paintList()
      return
    }
    // A reset always loads page 1; otherwise it loads nextPage, and when that is null the whole
    // call returns here.
    val target = if (reset) 1 else nextPage ?: return
    listRequest?.cancel()
    listRequest = scope.launch {
      try {
        val response = api.get("account/title-requests?page=$target", token)
        // A missing payload throws IllegalStateException, which the generic handler below turns
        // into a network message.
        val wishes = AccountPayload.wishes(response) ?: error("Empty response")
        if (disposed) return@launch
        page = target
        nextPage = wishes.nextPage
        // A further page only adds wishes that are not listed yet.
        items = if (reset) wishes.items else {
          items + wishes.items.filterNot { incoming -> items.any { it.id == incoming.id } }
        }
        paintList()
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        // Errors are shown only while no rows exist; if rows are already listed, a failed page
        // leaves them in place with no message.
        if (!disposed && items.isEmpty()) {
          showListMessage(
            if (error is ApiMessageException) error.message ?: NetworkErrors.message(Exception())
            else NetworkErrors.message(error)
          )
        }
      }
    }
  }

  private fun paintList() {
    listHost.removeAllViews()
    // The more button follows nextPage on every repaint, including the empty state.
    more.visibility = if (nextPage == null) View.GONE else View.VISIBLE
    if (items.isEmpty()) {
      listHost.addView(
        lounge.message(
          "هنوز درخواستی ندارید",
          "اولین فیلم یا سریال را همین‌جا ثبت کنید.",
          "movies"
        )
      )
      // Focus links are updated here too, because more may have just been hidden or shown.
      wireFocus()
      return
    }
    items.forEach { wish ->
      val row = ui.column().apply {
        background = lounge.panel()
        setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12))
      }
      row.addView(ui.text(wish.title, 15f, lounge.ivory, true))
      // Blank parts are dropped before joining, so a blank status yields "kind  ·  date" with no
      // empty segment.
      val meta = listOf(wish.kindLabel, wish.statusLabel, ui.fa(wish.createdAt)).filter { it.isNotBlank() }.joinToString("  ·  ")
      row.addView(ui.text(meta, 11f, lounge.muted).apply {
        layoutParams = ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(6) }
      })
      if (wish.note.isNotBlank()) {
        row.addView(ui.text(wish.note, 11f, lounge.copper).apply {
          layoutParams = ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(4) }
        })
      }
      listHost.addView(row, ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = ui.dp(8) })
    }
    wireFocus()
  }

  /**
   * Replaces the list with an error card whose retry button reloads from page 1.
   */
  private fun showListMessage(message: String) {
    listHost.removeAllViews()
    listHost.addView(
      lounge.message(
        "فهرست باز نشد",
        message,
        "info",
        lounge.button("تلاش دوباره") { load(true) }
      )
    )
  }

  private fun showFeedback(message: String, warning: Boolean) {
    feedback.text = message
    // Warnings and confirmations use two fixed colours; the same view holds either kind of
    // message.
    feedback.setTextColor(if (warning) 0xFFFFBE9B.toInt() else 0xFFB6F3CF.toInt())
    feedback.visibility = View.VISIBLE
  }

  /**
   * Chains back, kind buttons, title, note, submit, open and more for the D-pad; the last visible
   * control points down to itself so focus stays on the form. With open hidden and more visible,
   * submit goes down to more and more goes up to submit.
   */
  private fun wireFocus() {
    movie.nextFocusUpId = back.id
    series.nextFocusUpId = back.id
    movie.nextFocusDownId = titleField.id
    series.nextFocusDownId = titleField.id
    titleField.nextFocusUpId = movie.id
    titleField.nextFocusDownId = noteField.id
    noteField.nextFocusUpId = titleField.id
    noteField.nextFocusDownId = submit.id
    submit.nextFocusUpId = noteField.id
    submit.nextFocusDownId = if (open.visibility == View.VISIBLE) open.id else if (more.visibility == View.VISIBLE) more.id else submit.id
    open.nextFocusUpId = submit.id
    open.nextFocusDownId = if (more.visibility == View.VISIBLE) more.id else open.id
    more.nextFocusUpId = if (open.visibility == View.VISIBLE) open.id else submit.id
    more.nextFocusDownId = more.id
    back.nextFocusDownId = titleField.id
  }
}
