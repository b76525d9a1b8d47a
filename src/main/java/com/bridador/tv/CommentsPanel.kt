/*
 * Builds a right-to-left comments section with a summary line, a composer box, the comment threads
 * and a footer, all as views created in code. The host supplies the network work through `bind`
 * (posting, reacting, optional reporting, login) and feeds results in through `show` and
 * `moreFailed`. The panel itself never loads data. The composer is torn down and rebuilt by
 * `updateComposer` whenever the signed-in account or the reply target changes. `replyTo` and
 * `sending` are shared by the composer, `submit` and every card's reply button. Each card keeps
 * its own `JSONObject`, which `vote` updates in place so that `paint` can redraw the counts.
 */
package com.bridador.tv

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.Glide
import org.json.JSONObject

/**
 * `subject` only fills the composer hint. `session` is called on every read of `account`, so a
 * login or logout shows up at the next `updateComposer`.
 */
class CommentsPanel(
    private val activity: Activity,
    subject: String = "اثر",
    private val session: () -> TvAccount? = { AuthSession(activity).current() }
) : LinearLayout(activity) {
    // This is a getter, not a cached value. Each null check here can see a different result if the
    // session changes between reads.
    private val account: TvAccount? get() = session()
    private val accent = 0xFFFF6B35.toInt()
    private val palette = TvPalette(activity)
    private val muted = palette.muted
    private val surface = palette.panel
    private val border = palette.border
    private val regularFont = ResourcesCompat.getFont(activity, R.font.iranyekan_400)
    private val boldFont = ResourcesCompat.getFont(activity, R.font.iranyekan_700)
    private val summary = text("گفت‌وگو با تماشاگران", 13f, muted)
    private val composer = column()
    private val target = text("دیدگاه شما", 15f, Color.WHITE, true)
    private val draft = EditText(activity)
    private val counter = text("۰ / ۱۰۰۰", 11f, muted)
    private val feedback = text("", 12f, accent).apply { visibility = GONE }
    // These views are created once and then re-parented on each rebuild of the composer, so any
    // text or state they hold survives rebuilds.
    private val send = button("ارسال دیدگاه", "comment", true) { submit() }
    private val cancel = button("لغو پاسخ", null, false) {
        replyTo = null; updateComposer()
    }
    private val threads = column()
    private val footer = column()
    // This is the comment being answered, or null for a top-level comment. It decides the header
    // text, the length limit (500 or 1000), the minimum length (5 or 10) and the parent id passed
    // to `posting`.
    private var replyTo: JSONObject? = null
    // This is true from the start of a post until its callback runs. It blocks a second submit and
    // also blocks a reply button from changing the target mid-post.
    private var sending = false
    private var login: (() -> Unit)? = null
    // The arguments are the trimmed text, the parent comment id (null for top level) and a
    // completion callback taking success and a message to display.
    private var posting: ((String, Int?, (Boolean, String) -> Unit) -> Unit)? = null
    private var reporting: ((Int, (Boolean) -> Unit) -> Unit)? = null
    // The arguments are the comment id and "like" or "dislike". The callback receives a JSON
    // object with the new counts and reaction, or null on failure.
    private var reacting: ((Int, String, (JSONObject?) -> Unit) -> Unit)? = null
    private var loadMore: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        clipChildren = false
        addView(summary, params(-1, -2).apply { bottomMargin = dp(18) })
        composer.background = shape(surface, border, 16)
        composer.setPadding(dp(22), dp(20), dp(22), dp(20))
        addView(composer, params(-1, -2).apply { bottomMargin = dp(24) })
        addView(threads, params(-1, -2))
        addView(footer, params(-1, -2))
        draft.apply {
            textSize = 15f
            typeface = regularFont
            setTextColor(palette.foreground); setHintTextColor(muted)
            hint = "نظر شما درباره این $subject چیست؟"
            gravity = Gravity.TOP or Gravity.START; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            minLines = 2; maxLines = 7; filters = arrayOf(InputFilter.LengthFilter(1000))
            setPadding(dp(16), dp(14), dp(16), dp(14)); background = shape(0xFF0C0E14.toInt(), border, 10)
            setOnFocusChangeListener { _, focused -> background = shape(0xFF0C0E14.toInt(), if (focused) accent else border, 10) }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // The limit shown follows `replyTo`, and the length is the one the input
                    // filter allowed.
                    counter.text = "${(s?.length ?: 0).toPersianDigits()} / ${if (replyTo == null) 1000.toPersianDigits() else 500.toPersianDigits()}"
                }
                override fun afterTextChanged(s: Editable?) {}
            })
        }
        updateComposer()
    }

    // Until this runs, `submit` returns silently because `posting` is null, and cards built before
    // it have no report button. It ends by rebuilding the composer so the login button uses the
    // new callback.
    fun bind(onLogin: () -> Unit, post: (String, Int?, (Boolean, String) -> Unit) -> Unit, report: ((Int, (Boolean) -> Unit) -> Unit)? = null, react: (Int, String, (JSONObject?) -> Unit) -> Unit) { login = onLogin; posting = post; reacting = react; reporting = report; updateComposer() }

    private fun updateComposer() {
        // Each reused view may still sit inside a row or column from the last build.
        // `removeAllViews` on the composer only detaches its direct children, and adding a view
        // that already has a parent throws, so each one is detached first.
        listOf(target, draft, counter, feedback, send, cancel).forEach { (it.parent as? ViewGroup)?.removeView(it) }
        composer.removeAllViews()
        composer.addView(row().apply {
            addView(avatar(account?.avatar.orEmpty(), account?.username ?: "؟", 42), params(42, 42).apply { marginEnd = dp(12) })
            addView(column().apply { addView(target); addView(text(account?.username?.ifBlank { "به گفت‌وگو بپیوندید" } ?: "به گفت‌وگو بپیوندید", 12f, muted)) }, params(0, -2).apply { weight = 1f })
        }, params(-1, -2).apply { bottomMargin = dp(14) })
        // When signed out, the method returns early, so the draft, buttons, counter and feedback
        // stay detached while a login prompt is shown instead.
        if (account == null) {
            composer.addView(text("برای نوشتن دیدگاه، پاسخ و ثبت پسند وارد حساب شوید.", 14f, muted))
            composer.addView(button("ورود به حساب", "user", true) { login?.invoke() }, params(-2, 42).apply { topMargin = dp(14) })
            return
        }
        target.text = if (replyTo == null) "دیدگاه شما" else "پاسخ به ${replyTo!!.optString("user_name")}"
        // Replacing the filter does not fire the TextWatcher, so the counter is refreshed here. A
        // top-level comment allows 1000 characters and a reply allows 500. A new filter leaves text
        // already typed alone, so a longer draft is cut to a reply's limit here.
        if (replyTo != null && draft.length() > 500) draft.text.delete(500, draft.length())
        draft.filters = arrayOf(InputFilter.LengthFilter(if (replyTo == null) 1000 else 500)); counter.text = "${draft.length().toPersianDigits()} / ${(if (replyTo == null) 1000 else 500).toPersianDigits()}"
        composer.addView(draft, params(-1, -2))
        composer.addView(row().apply {
            setPadding(0, dp(12), 0, 0)
            addView(send, params(-2, 42)); addView(cancel, params(-2, 42).apply { marginStart = dp(10) })
            cancel.visibility = if (replyTo == null) GONE else VISIBLE
            // Inside the right-to-left row, the counter is pinned left with left-to-right text, so
            // "12 / 1000" reads in order.
            addView(counter, params(0, -2).apply { weight = 1f; gravity = Gravity.CENTER_VERTICAL }.also { counter.apply { gravity = Gravity.LEFT; textDirection = View.TEXT_DIRECTION_LTR } })
        }, params(-1, -2))
        composer.addView(feedback, params(-1, -2).apply { topMargin = dp(8) })
    }

    private fun submit() {
        // This check stops a double tap from sending the same text twice while a request is
        // pending.
        if (sending) return
        // The length is measured after trimming. For example, "  good film " has 9 characters,
        // which fails the top-level minimum of 10 but passes the reply minimum of 5.
        val content = draft.text.toString().trim(); val limit = if (replyTo == null) 10 else 5
        if (content.length < limit) { feedback.visibility = VISIBLE; feedback.text = "لطفاً حداقل ${limit.toPersianDigits()} نویسه بنویسید."; draft.requestFocus(); return }
        val post = posting ?: return
        // The controls are locked so that neither the text nor the reply target can change until
        // the callback answers.
        sending = true; send.isEnabled = false; cancel.isEnabled = false; draft.isEnabled = false
        send.text = "در حال ارسال…"; feedback.text = ""; feedback.visibility = GONE
        // On success, the draft and reply target are cleared, and `updateComposer` restores the
        // 1000 limit. Focus moves to the send button and the keyboard is hidden. The message is
        // shown whether the post succeeded or failed.
        post(content, replyTo?.optInt("id")) { done, message ->
            sending = false; send.isEnabled = true; cancel.isEnabled = true; draft.isEnabled = true; send.text = "ارسال دیدگاه"
            if (done) {
                draft.text.clear(); replyTo = null; updateComposer(); send.requestFocus()
                (activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(draft.windowToken, 0)
            }
            feedback.visibility = VISIBLE; feedback.text = message
        }
    }

    // Each call clears and rebuilds every card from `items`, so the list passed in is the whole
    // list shown. A null `items` means loading failed and shows only a retry button.
    fun show(items: List<JSONObject>?, total: Int, hasMore: Boolean, retry: () -> Unit, more: () -> Unit) {
        loadMore = more
        summary.text = if (items == null) "گفت‌وگو با تماشاگران" else "${total.toPersianDigits()} دیدگاه  •  تازه‌ترین گفت‌وگوها"
        threads.removeAllViews(); footer.removeAllViews()
        if (items == null) { footer.addView(button("دریافت دیدگاه‌ها ناموفق بود؛ تلاش دوباره", "comment", false) { retry() }); return }
        if (items.isEmpty()) threads.addView(column().apply {
            background = shape(surface, border, 14)
            setPadding(dp(24), dp(28), dp(24), dp(28))
            addView(text("اولین دیدگاه را شما بنویسید", 18f, Color.WHITE, true))
            addView(text("برداشت شما می‌تواند شروع یک گفت‌وگوی خوب باشد.", 14f, muted))
        }, params(-1, -2))
        items.forEach { threads.addView(card(it, 0), params(-1, -2).apply { bottomMargin = dp(16) }) }
        // The button is the footer's only child, so `getChildAt(0)` disables that same button and
        // shows loading text. `loadMore` is read at click time, so the callback from the latest
        // `show` is used.
        if (hasMore) footer.addView(button("دیدگاه‌های بیشتر", "comment", false) {
            footer.getChildAt(0)?.apply { isEnabled = false; (this as? Button)?.text = "در حال دریافت…" }
            this.loadMore?.invoke()
        }, params(-2, 44))
    }

    // This swaps the disabled loading button for a retry button. The threads already shown are
    // kept.
    fun moreFailed(retry: () -> Unit) {
        footer.removeAllViews(); footer.addView(button("دریافت ادامه ناموفق بود؛ تلاش دوباره", null, false) { retry() })
    }

    // `depth` is 0 for top-level comments and rises by one per reply level. It alternates the card
    // fill between even and odd levels.
    private fun card(item: JSONObject, depth: Int): LinearLayout = column().apply {
        background = shape(if (depth % 2 == 0) surface else 0xFF0D1017.toInt(), border, 14)
        setPadding(dp(20), dp(18), dp(20), dp(16)); clipChildren = false
        addView(row().apply {
            val author = item.optString("user_name", "کاربر")
            addView(avatar(item.optString("avatar_url"), author, 38), params(38, 38).apply { marginEnd = dp(12) })
            addView(text(author, 14f, Color.WHITE, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, params(0, -2).apply { weight = 1f })
            addView(text(item.optString("created_at"), 11f, muted))
        }, params(-1, -2))
        addView(text(item.optString("text"), 15f, 0xFFE1E3EA.toInt()).apply { setLineSpacing(dp(6).toFloat(), 1f); setPadding(0, dp(16), 0, dp(14)); textDirection = View.TEXT_DIRECTION_FIRST_STRONG }, params(-1, -2))
        addView(row().apply {
            // `lateinit` lets each click handler refer to both buttons, because a vote repaints
            // the pair together.
            lateinit var like: Button; lateinit var dislike: Button
            like = button("", "like", false) {}; dislike = button("", "dislike", false) {}
            like.setOnClickListener { vote("like", item, like, dislike) }
            dislike.setOnClickListener { vote("dislike", item, like, dislike) }
            paint(item, like, dislike)
            addView(like, params(-2, 40)); addView(dislike, params(-2, 40).apply { marginStart = dp(8) })
            // Cards at depths 0 to 4 get a reply button. Deeper replies are still drawn from the
            // data but cannot be answered.
            if (depth < 5) addView(button("پاسخ", "comment", false) {
                if (account == null) login?.invoke() else if (!sending) {
                    replyTo = item
                    updateComposer()
                    draft.requestFocus()
                    // Scrolling is posted so it runs after the rebuilt composer has been laid out
                    // and the draft has a real width and height.
                    draft.post {
                        draft.requestRectangleOnScreen(Rect(0, 0, draft.width, draft.height), false)
                    }
                }
            }, params(-2, 40).apply { marginStart = dp(12) })
        }, params(-1, -2))
        // The report button appears only if a report callback was bound before this card was
        // built.
        reporting?.let { report ->
            addView(button("گزارش دیدگاه", "flag", false) {}.apply {
                setOnClickListener {
                    if (account == null) login?.invoke() else AlertDialog.Builder(activity)
                        .setTitle("گزارش دیدگاه").setMessage("این دیدگاه به‌عنوان محتوای نامناسب برای بررسی فرستاده شود؟")
                        .setNegativeButton("انصراف", null)
                        .setPositiveButton("ارسال") { _, _ ->
                            isEnabled = false
                            // On success the button stays disabled and shows a done label. On
                            // failure it is re-enabled and a toast is shown.
                            report(item.optInt("id")) { done -> isEnabled = !done; if (done) text = "گزارش ثبت شد" else Toast.makeText(activity, "گزارش ثبت نشد. دوباره تلاش کنید.", Toast.LENGTH_LONG).show() }
                        }.show()
                }
            }, params(-2, 40).apply { topMargin = dp(4) })
        }
        // Replies are indented only at depths 0 and 1. Deeper levels stack flush, so the width
        // stops shrinking.
        item.optJSONArray("replies")?.objects()?.forEach { addView(card(it, depth + 1), params(-1, -2).apply { topMargin = dp(14); marginStart = dp(if (depth < 2) 22 else 0) }) }
    }

    // A button is marked active when `user_reaction` equals its key. Its color, icon tint,
    // selected state and spoken description all follow that flag.
    private fun paint(item: JSONObject, like: Button, dislike: Button) {
        listOf(Triple(like, "like", "likes"), Triple(dislike, "dislike", "dislikes")).forEach { (button, key, count) ->
            val active = item.optString("user_reaction") == key
            button.text = item.optInt(count).toPersianDigits(); button.isSelected = active; button.setTextColor(if (active) accent else muted)
            button.setCompoundDrawablesRelative(CinemaIcon(key, if (active) accent else muted).apply { setBounds(0, 0, dp(18), dp(18)) }, null, null, null)
            button.contentDescription = "${if (key == "like") "پسند" else "نپسند"}، ${item.optInt(count).toPersianDigits()}${if (active) "، انتخاب شده" else ""}"
        }
    }

    private fun vote(kind: String, item: JSONObject, like: Button, dislike: Button) {
        if (account == null) { login?.invoke(); return }
        // Both buttons are locked during the request so a like and a dislike cannot race.
        val react = reacting ?: return; like.isEnabled = false; dislike.isEnabled = false
        react(item.optInt("id"), kind) { result ->
            like.isEnabled = true; dislike.isEnabled = true
            // The card's own `JSONObject` is updated so later repaints use the new values. A key
            // missing from `result` gives null from `opt`, and `put` with null removes that key,
            // so the count falls back to 0.
            if (result != null) { listOf("likes", "dislikes", "user_reaction").forEach { item.put(it, result.opt(it)) }; paint(item, like, dislike) }
            else Toast.makeText(activity, "رأی ثبت نشد. دوباره تلاش کنید.", Toast.LENGTH_LONG).show()
        }
    }

    // The initial letter is always drawn, and the image is added on top of it. `optString` turns a
    // JSON null into the text "null", so that value is skipped like a blank one. A corner radius
    // equal to `size` together with `clipToOutline` keeps the view round.
    private fun avatar(url: String, name: String, size: Int) = FrameLayout(activity).apply {
        background = shape(0xFF36251F.toInt(), 0xFF75422E.toInt(), size)
        clipToOutline = true
        addView(text(name.removePrefix("@").take(1).uppercase(), 18f, accent, true).apply { gravity = Gravity.CENTER }, FrameLayout.LayoutParams(-1, -1))
        if (url.isNotBlank() && url != "null") addView(ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = "آواتار $name"
            Glide.with(activity).load(url).circleCrop().into(this)
        }, FrameLayout.LayoutParams(-1, -1))
    }

    private fun button(title: String, icon: String? = null, primary: Boolean = false, click: () -> Unit) = Button(activity).apply {
        id = View.generateViewId()
        text = title
        textSize = 12f
        typeface = boldFont
        isAllCaps = false
        minimumHeight = 0
        minimumWidth = dp(58)
        isFocusableInTouchMode = true
        setPadding(dp(14), dp(6), dp(14), dp(6))
        setTextColor(if (primary) Color.WHITE else palette.foreground)
        compoundDrawablePadding = dp(7)
        if (icon != null) setCompoundDrawablesRelative(CinemaIcon(icon, if (primary) Color.WHITE else palette.foreground).apply { setBounds(0, 0, dp(17), dp(17)) }, null, null, null)
        background = shape(if (primary) accent else 0xFF1C202B.toInt(), if (primary) accent else border, 9)
        // When focused, a primary button keeps its accent fill and gains a white border. A
        // secondary button also changes its fill.
        setOnFocusChangeListener { _, focused -> background = shape(if (primary) accent else if (focused) 0xFF383039.toInt() else 0xFF1C202B.toInt(), if (focused) Color.WHITE else if (primary) accent else border, 9) }
        setOnClickListener { click() }
    }
    private fun text(value: String, size: Float, color: Int, heavy: Boolean = false) = TextView(activity).apply { text = value; textSize = size; setTextColor(palette.text(color)); typeface = if (heavy) boldFont else regularFont; gravity = Gravity.RIGHT; includeFontPadding = false; setPadding(0, dp(3), 0, dp(3)) }
    private fun row() = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
    private fun column() = LinearLayout(activity).apply { orientation = VERTICAL }
    private fun shape(fill: Int, stroke: Int, radius: Int) = GradientDrawable().apply { setColor(palette.surface(fill)); cornerRadius = dp(radius).toFloat(); setStroke(dp(1), palette.surface(stroke)) }
    // -1 and -2 pass through as MATCH_PARENT and WRAP_CONTENT, and other values are treated as dp.
    // For example, `params(42, -2)` at density 2 gives 84 px by wrap content.
    private fun params(w: Int, h: Int) = LayoutParams(if (w >= 0) dp(w) else w, if (h >= 0) dp(h) else h)
    // The result is truncated, not rounded. For example, 7 dp at density 1.5 gives 10.5, which
    // becomes 10 px.
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    // Replaces ASCII digits with Persian digits
    private fun Int.toPersianDigits() = toString().map { if (it.isDigit()) "۰۱۲۳۴۵۶۷۸۹"[it - '0'] else it }.joinToString("")
}
