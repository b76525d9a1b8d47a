/*
 * Builds and refreshes a right-to-left TV screen that lists offline downloads. show() builds the
 * header and the scrollable list and sets them as the activity content inside TvNavigationShell.
 * It then starts a loop that reads downloads.entries() once a second and passes the result to
 * update(). update() rebuilds every card only when a joined string of entry states changes, but it
 * rewrites each card's status text and progress bar on every tick through the statuses map that
 * card() fills. The loop runs until dispose() is called or the scope is cancelled.
 */
package com.bridador.tv

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Rect
import android.os.StatFs
import android.text.TextUtils
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * When extras is null, cards never show the companion-files button, whatever their assetsVersion.
 */
class DownloadsPage(
    private val activity: ComponentActivity,
    private val scope: CoroutineScope,
    private val navigate: (String) -> Unit,
    private val open: (OfflineTitle) -> Unit,
    private val play: (PlaybackRequest) -> Unit,
    private val extras: ((OfflineTitle) -> Unit)? = null,
) {
    private val ui = TvUi(activity)
    private val downloads = OfflineDownloads.get(activity)
    private val rows = ui.column().apply {
        setPadding(ui.dp(24), ui.dp(8), ui.dp(24), ui.dp(20))
    }
    private val root = ui.column().apply {
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        setBackgroundColor(ui.ink)
        clipChildren = true
        clipToPadding = true
    }
    private val scroll = ScrollView(activity).apply {
        isVerticalScrollBarEnabled = false
        clipChildren = true
        clipToPadding = true
        addView(rows)
    }
    private val storage = ui.text("", 11f, ui.muted)
    /**
     * Maps a title id to that card's status text and progress bar. It is cleared and refilled on
     * each rebuild, so per-tick updates reach only cards that exist now; a duplicate id keeps the
     * later card.
     */
    private val statuses = mutableMapOf<String, Pair<TextView, ProgressBar>>()
    private var confirm: AlertDialog? = null
    private var request: Job? = null
    private var disposed = false
    private var signature = ""

    fun show() {
        val head = ui.row().apply {
            setPadding(ui.dp(28), ui.dp(20), ui.dp(28), ui.dp(16))
        }
        head.addView(ui.column().apply {
            addView(ui.text("دانلودها", 26f, bold = true))
            addView(ui.text("فیلم و قسمت‌های ذخیره‌شده برای تماشای بدون اینترنت", 12f, ui.muted), ui.lp(-1, -2).apply { topMargin = ui.dp(8) })
            addView(storage, ui.lp(-1, -2).apply { topMargin = ui.dp(6) })
        }, ui.lp(0, -2).apply { weight = 1f })
        head.addView(action("بازگشت", "back") { navigate("home") }, ui.lp(106, 40))
        root.addView(head, ui.lp(-1, -2))
        val frame = FrameLayout(activity).apply {
            background = ui.shape(ui.ink, ui.ink, 0)
            clipChildren = true
            clipToPadding = true
            clipToOutline = true
            addView(scroll, FrameLayout.LayoutParams(-1, -1))
        }
        root.addView(frame, ui.lp(-1, 0).apply { weight = 1f })
        val shell = TvNavigationShell(activity, root, "downloads", navigate)
        activity.setContentView(shell)
        // The loop checks both isActive and disposed, so either cancelling the job or calling
        // dispose() ends it after the current iteration.
        request = scope.launch {
            while (isActive && !disposed) {
                try {
                    update(downloads.entries())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The error text is added only to an empty list. A failure after a successful
                    // build keeps the old cards, and repeated failures do not stack messages
                    // because the list is no longer empty.
                    if (rows.childCount == 0) rows.addView(ui.text(
                        "دانلودها خوانده نشد؛ دوباره این صفحه را باز کنید.", 14f, ui.muted
                    ))
                }
                delay(1_000L)
            }
        }
    }

    private fun update(entries: List<OfflineEntry>) {
        // The signature leaves out percentDownloaded, so progress alone never forces a rebuild.
        // For example, "42:2:3:false:false:false:false" changes only when the state, flags or
        // assets version change.
        val next = entries.joinToString { item ->
            "${item.title.id}:${item.title.assetsVersion}:${item.download.state}:${item.complete}:${item.failed}:${item.paused}:${item.removing}"
        }
        // An empty rows also forces a build, which covers the first tick and the case where only
        // the error text was removed.
        if (signature != next || rows.childCount == 0) {
            // Focus and scroll position are captured before removeAllViews, because removing the
            // views discards both.
            val focusTag = activity.currentFocus?.tag as? String
            val retainedScroll = scroll.scrollY
            // Focus is restored only if a card control (tag prefix "download-") had it. Tags
            // include the title id, so the same button on the same title regains focus.
            val restoreFocus = focusTag?.startsWith("download-") == true
            signature = next
            rows.removeAllViews()
            statuses.clear()
            if (entries.isEmpty()) {
                rows.addView(ui.text("هنوز دانلودی نداری", 23f, bold = true), ui.lp(-1, -2).apply { topMargin = ui.dp(32) })
                rows.addView(ui.text(
                    "از صفحهٔ فیلم یا کنار قسمت سریال، دانلود را انتخاب کن. بعد از کامل‌شدن بدون اینترنت تماشا کن.",
                    14f, ui.muted,
                ), ui.lp(-1, -2).apply { topMargin = ui.dp(16) })
                rows.addView(action("کشف فیلم و سریال", "download", true) { navigate("discover") },
                    ui.lp(216, 44).apply { topMargin = ui.dp(22) })
            }
            entries.forEach(::card)
            // Posting defers the scroll until the new rows have been laid out. The disposed check
            // stops work after the page is gone. If the focused title vanished, focus falls back
            // to the first control.
            rows.post {
                if (disposed) return@post
                scroll.scrollTo(0, retainedScroll)
                if (restoreFocus) {
                    (focusTag?.let { rows.findViewWithTag<View>(it) } ?: firstControl(rows))?.requestFocus()
                } else if (activity.currentFocus == null) firstControl(rows)?.requestFocus()
            }
        }
        // The free-space line is recomputed on every tick, even when no rebuild happens.
        storage.text = "فضای آزاد: ${Formatter.formatShortFileSize(activity, StatFs(activity.filesDir.path).availableBytes)} · ${ui.fa(entries.size)} دانلود"
        entries.forEach { entry ->
            val pair = statuses[entry.title.id] ?: return@forEach
            val (status, progress) = pair
            // Download.state: 0 is queued, 3 is completed
            status.text = buildString {
                // Order sets precedence: removing beats complete, complete beats failed and
                // paused, and an offline network is reported before the download state. The
                // percent is capped at 99, so 99.7 shows 99 until the entry is complete.
                append(when {
                    entry.removing -> "در حال حذف…"
                    entry.complete -> "آمادهٔ تماشای آفلاین"
                    entry.failed -> "دانلود ناموفق؛ اتصال و فضای خالی را بررسی کنید"
                    entry.paused -> "متوقف‌شده"
                    !OfflineNetwork.connected(activity) -> "منتظر اتصال اینترنت"
                    entry.download.state == 0 -> "در صف دانلود"
                    entry.download.state == 3 -> "در حال دریافت فایل‌های همراه"
                    else -> "در حال دانلود · ${ui.fa(entry.download.percentDownloaded.coerceIn(0f, 99f).toInt())}٪"
                })
                append(" · ").append(Formatter.formatShortFileSize(activity, entry.bytes))
            }
            // The bar spins when the percent is unknown (negative) or while companion files are
            // fetched, unless the entry is complete.
            progress.isIndeterminate = !entry.complete &&
                (entry.download.percentDownloaded < 0f || entry.download.state == 3)
            // The progress value is truncated, so 42.8 becomes 42, and a negative percent clamps
            // to 0; only complete entries reach 100.
            progress.progress = if (entry.complete) 100 else entry.download.percentDownloaded.toInt().coerceIn(0, 99)
        }
    }

    private fun card(entry: OfflineEntry) {
        val item = entry.title
        val row = ui.row().apply {
            background = ui.shape(ui.panel, ui.border, 14)
            setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14))
            gravity = Gravity.CENTER_VERTICAL
        }
        val details = ui.row().apply {
            id = View.generateViewId()
            // This tag is matched by update() when it restores focus after a rebuild.
            tag = "download-open-${item.id}"
            isFocusable = true
            isFocusableInTouchMode = true
            contentDescription = "جزئیات ${item.playback.seriesTitle.ifBlank { item.playback.title }}"
            setOnClickListener { open(item) }
            setOnFocusChangeListener { view, focused ->
                background = if (focused) ui.shape(ui.panel, ui.accent, 10) else null
                // Asking for the rectangle right away makes the ScrollView follow D-pad focus onto
                // this card.
                if (focused) view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
            }
        }
        val poster = ui.image(item.detail.optString("image_poster"))
        details.addView(poster, ui.lp(66, 98).apply { setMarginEnd(ui.dp(16)) })
        val info = ui.column()
        info.addView(ui.text(item.playback.seriesTitle.ifBlank { item.playback.title }, 17f, bold = true).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }, ui.lp(-1, -2))
        // A season above zero marks an episode. Films skip this line.
        if (item.playback.season > 0) info.addView(ui.text(
            "فصل ${ui.fa(item.playback.season)} · قسمت ${ui.fa(item.playback.episode)}",
            12f, ui.muted,
        ), ui.lp(-1, -2).apply { topMargin = ui.dp(6) })
        info.addView(ui.text("${item.quality} · ${item.audio}", 12f, ui.muted),
            ui.lp(-1, -2).apply { topMargin = ui.dp(6) })
        val status = ui.text("", 11f, ui.muted).apply {
            tag = "download-status-${item.id}"
            maxLines = 2
        }
        val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            // The bar is forced left-to-right so it fills from the left inside the RTL root.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            max = 100
            progressTintList = ColorStateList.valueOf(ui.accent)
        }
        info.addView(status, ui.lp(-1, -2).apply { topMargin = ui.dp(10) })
        info.addView(progress, ui.lp(-1, 4).apply { topMargin = ui.dp(8) })
        statuses[item.id] = status to progress
        details.addView(info, ui.lp(0, -2).apply { weight = 1f })
        row.addView(details, ui.lp(0, -2).apply {
            weight = 1f
            setMarginEnd(ui.dp(20))
        })
        val actionsColumn = ui.column()
        // Cards being removed get no toggle or remove buttons, so they cannot be acted on
        // mid-removal.
        if (!entry.removing) {
            val toggle = action(
                when {
                    entry.complete -> "تماشای آفلاین"
                    entry.failed -> "تلاش دوباره"
                    entry.paused -> "ادامهٔ دانلود"
                    else -> "توقف دانلود"
                },
                when {
                    entry.complete -> "play"
                    entry.failed || entry.paused -> "download"
                    else -> "pause"
                },
                primary = entry.complete,
            ) {
                // The entry captured at build time stays accurate because any change in paused or
                // failed alters the signature and rebuilds the card.
                if (entry.complete) play(item.playback)
                else if (entry.failed) downloads.retry(entry)
                else downloads.pause(entry, !entry.paused)
            }
            toggle.tag = "download-toggle-${item.id}"
            // Focus links tie the action buttons to the details area for D-pad movement.
            toggle.nextFocusRightId = details.id
            details.nextFocusLeftId = toggle.id
            actionsColumn.addView(toggle, ui.lp(190, 40))
            val remove = action("حذف دانلود", "close") {
                // The dialog is kept so dispose() can close it; only the latest one is held.
                confirm = AlertDialog.Builder(activity)
                    .setTitle("حذف دانلود")
                    .setMessage("دانلود «${item.playback.title}» از حافظه حذف شود؟")
                    .setPositiveButton("حذف") { _, _ -> downloads.remove(entry) }
                    .setNegativeButton("انصراف", null)
                    .show()
            }
            remove.tag = "download-remove-${item.id}"
            remove.nextFocusRightId = details.id
            actionsColumn.addView(remove, ui.lp(190, 38).apply { topMargin = ui.dp(8) })
        }
        // The companion-files button appears only below assets version 2, and only when an extras
        // callback was given.
        if (item.assetsVersion < 2 && !entry.removing) {
            extras?.let { repair ->
                actionsColumn.addView(action("دریافت فایل‌های همراه", "download") { repair(item) },
                    ui.lp(190, 38).apply { topMargin = ui.dp(8) })
            }
        }
        row.addView(actionsColumn, ui.lp(-2, -2))
        rows.addView(row, ui.lp(-1, -2).apply { bottomMargin = ui.dp(14) })
    }

    private fun action(
        text: String,
        icon: String,
        primary: Boolean = false,
        click: () -> Unit,
    ): Button = ui.action(text, icon, primary, click).also { button ->
        if (ui.palette.light) {
            button.setTextColor(ui.foreground)
            button.setCompoundDrawablesRelative(ui.icon(icon, ui.foreground), null, null, null)
            button.setOnFocusChangeListener { _, focused ->
                button.background = ui.shape(
                    color = if (primary) if (focused) 0xffff8556.toInt() else ui.accent else if (focused) 0xffffe5d9.toInt() else ui.panel,
                    stroke = if (focused || primary) ui.accent else ui.border,
                )
                // On focus the button grows by 3.5% over 130 ms, and it shrinks back on blur.
                button.animate().scaleX(if (focused) 1.035f else 1f)
                    .scaleY(if (focused) 1.035f else 1f).setDuration(130).start()
            }
        }
    }

    /**
     * Depth-first, pre-order search for the first focusable, clickable and enabled view. The `?:
     * continue` moves on to the next sibling when a subtree has no match.
     */
    private fun firstControl(view: View): View? {
        if (view.isFocusable && view.isClickable && view.isEnabled) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) return firstControl(view.getChildAt(i)) ?: continue
        }
        return null
    }

    fun dispose() {
        // The disposed flag also makes any already-posted focus restore return early.
        disposed = true
        request?.cancel()
        confirm?.dismiss()
    }
}
