/*
 * Builds and runs a right-to-left artist profile screen. show() lays out a header and a scrollable
 * body, then either redraws the profile cached in ArtistState or starts a load. fetch runs one
 * coroutine on the given scope that loads a page of works, merges it into the earlier list when
 * paging, and passes the result to render, which rebuilds the whole body. ArtistState holds the
 * profile, sort order, scroll offset and focused work, so a new page built with the same state
 * comes back where the user left it. Call dispose when leaving so the offset is saved and any
 * pending load is cancelled.
 */
package com.bridador.tv

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.text.HtmlCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * state defaults to a fresh ArtistState and is passed to onOpen, so the caller can hand it back to
 * a later ArtistPage.
 */
class ArtistPage(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val repository: ArtistsRepository,
    private val person: JSONObject,
    private val onBack: () -> Unit,
    private val onOpen: (JSONObject, ArtistState) -> Unit,
    val state: ArtistState = ArtistState()
) {
    /**
     * render clears and refills body on every call, while the header built in show() stays in
     * place.
     */
    private val ui = TvUi(activity)
    private val body = ui.column()
    /**
     * scroll wraps body; its scrollY is copied into state before leaving and read back after a
     * redraw.
     */
    private val scroll = ScrollView(activity).apply {
        isVerticalScrollBarEnabled = false
        clipToPadding = true
        clipChildren = true
    }
    /**
     * request is the only tracked load; fetch cancels the previous job before it starts a new one.
     */
    private var request: Job? = null
    /**
     * render sets moreButton only when another page exists and nulls it otherwise, so fetch can
     * change its label and enabled state.
     */
    private var moreButton: Button? = null
    /**
     * pendingFocus holds a "type:id" key of the card to focus after the next render; it starts
     * from state.focusedWork and is cleared once a card matches.
     */
    private var pendingFocus = state.focusedWork

    fun show() {
        val root = ui.column().apply {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(ui.ink)
        }
        val header = ui.row().apply {
            setPadding(ui.dp(36), ui.dp(6), ui.dp(36), ui.dp(6))
            setBackgroundColor(ui.ink)
        }
        header.addView(ImageView(activity).apply {
            setImageResource(TvBrand.wordmark(activity))
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "نمایش"
        }, ui.lp(102, 32))
        header.addView(ui.text("  /  هنرمندان  /  ${person.optString("name")}", 12f, ui.muted).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }, ui.lp(0, -2).apply {
            weight = 1f
            marginStart = ui.dp(20)
        })
        header.addView(ui.action("بازگشت", "back", onClick = onBack), ui.lp(110, 36))
        root.addView(header, ui.lp(-1, 56))
        scroll.addView(body)
        root.addView(scroll, ui.lp(-1, 0).apply { weight = 1f })
        activity.setContentView(root)
        // A cached profile is drawn with restore on, so the saved scroll offset comes back;
        // otherwise a full load starts.
        state.profile?.let { render(it, true) } ?: fetch(false)
    }

    fun dispose() {
        // The offset is saved before the job is cancelled so nothing is lost if the page is
        // rebuilt later.
        state.scrollY = scroll.scrollY
        request?.cancel()
    }

    fun fetch(more: Boolean) {
        // A paging request is ignored while a load runs, but a full reload goes on and cancels the
        // running load on the next line.
        if (more && request?.isActive == true) return
        request?.cancel()
        // The profile is captured before it is cleared, because paging merges the new page onto
        // this snapshot.
        val current = state.profile
        if (!more) {
            state.profile = null
            body.removeAllViews()
            body.addView(ui.heading(person.optString("name"), "در حال دریافت بیوگرافی و آثار…"))
            val loading = ProgressBar(activity)
            body.addView(loading, ui.lp(32, 32).apply { gravity = Gravity.CENTER; topMargin = ui.dp(50) })
        } else {
            moreButton?.apply {
                text = "در حال دریافت…"
                isEnabled = false
            }
        }
        request = scope.launch {
            try {
                // A full load always asks for page 1; paging asks for current.nextPage, so a
                // snapshot with nextPage 3 requests page 3, and a missing value falls back to 1.
                val fetched = repository.profile(person.optString("id"), if (more) current?.nextPage ?: 1 else 1, state.sort)
                // If the job was cancelled while the repository call was suspended, this throws,
                // so a stale result never reaches state or the screen.
                ensureActive()
                val merged = if (more && current != null) {
                    // Duplicates are dropped by "type:id" key and the first copy is kept: old
                    // [movie:1, movie:2] plus new [movie:2, series:2] gives [movie:1, movie:2,
                    // series:2].
                    val seen = mutableSetOf<String>()
                    val works = (current.works + fetched.works).filter {
                        seen.add("${it.optString("type")}:${it.optString("id")}")
                    }
                    // nextPage and the person come from the newly fetched page; only the works
                    // list is merged.
                    fetched.copy(works = works)
                } else fetched
                // Paging keeps the current offset, while a full load sends the next render to the
                // top.
                if (more) state.scrollY = scroll.scrollY else state.scrollY = 0
                state.profile = merged
                if (more && current != null) {
                    // Focus the first work that was not on the previous page
                    val previous = current.works
                        .map { "${it.optString("type")}:${it.optString("id")}" }
                        .toSet()
                    // If every fetched work was already shown, this is null, and render then
                    // restores the saved offset instead of focusing a card.
                    pendingFocus = merged.works.firstOrNull {
                        "${it.optString("type")}:${it.optString("id")}" !in previous
                    }?.let { "${it.optString("type")}:${it.optString("id")}" }
                }
                // Scroll is restored only when paging found no new card to focus; after a full
                // load the offset is 0.
                render(merged, more && pendingFocus == null)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a cancelled load ends quietly instead of
                // drawing the error screen below.
                throw error
            } catch (error: Exception) {
                // A failed page keeps the loaded list and re-enables the button for a retry; a
                // failed full load replaces the body with an error heading and a retry action.
                if (more && current != null) {
                    moreButton?.apply {
                        text = "تلاش دوباره برای دریافت آثار بیشتر"
                        isEnabled = true
                    }
                    Toast.makeText(activity, "دریافت آثار بیشتر انجام نشد", Toast.LENGTH_LONG).show()
                } else {
                    body.removeAllViews()
                    body.addView(
                        ui.heading("دریافت صفحه هنرمند انجام نشد", "اتصال اینترنت را بررسی کنید و دوباره تلاش کنید.")
                    )
                    body.addView(
                        ui.action("تلاش دوباره", "people", true) { fetch(false) },
                        ui.lp(180, 44).apply { marginStart = ui.dp(40) }
                    )
                }
            }
        }
    }

    /**
     * Parses the description as HTML in compact mode and keeps only the plain text, trimmed.
     */
    private fun clean(value: String): String = HtmlCompat.fromHtml(
        value,
        HtmlCompat.FROM_HTML_MODE_COMPACT
    ).toString().trim()

    /**
     * The body is rebuilt from scratch on each call; restore decides whether the saved offset is
     * reapplied after layout.
     */
    private fun render(profile: ArtistProfile, restore: Boolean) {
        body.removeAllViews()
        val person = profile.person
        body.addView(ui.row().apply {
            gravity = Gravity.CENTER_VERTICAL
            background = ui.gradient(Color.rgb(48, 32, 40), ui.ink, 0)
            setPadding(ui.dp(42), ui.dp(26), ui.dp(42), ui.dp(26))
            addView(ui.column().apply {
                addView(ui.text("چهره‌های دنیای نمایش", 12f, ui.accent, true))
                addView(ui.text(person.optString("name"), 34f, bold = true).apply {
                    maxLines = 2
                    layoutDirection = View.LAYOUT_DIRECTION_RTL
                    textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                }, ui.lp(-1, -2).apply { topMargin = ui.dp(10) })
                val english = person.optString("name_en")
                // The English name is shown only when it is non-blank and differs from the main
                // name.
                if (english.isNotBlank() && english != person.optString("name")) {
                    addView(ui.text(english, 16f, ui.muted))
                }
                addView(ui.row().apply {
                    // A role chip is added for each flag that is true, so a person marked as both
                    // actor and director gets two chips.
                    listOf(
                        "is_actor" to "بازیگر",
                        "is_director" to "کارگردان"
                    ).forEach { (key, label) ->
                        if (person.optBoolean(key)) addView(ui.text(label, 11f, ui.accent, true).apply {
                            background = ui.shape(0x26ff6b35, 0x60ff6b35, 20)
                            setPadding(ui.dp(13), ui.dp(5), ui.dp(13), ui.dp(5))
                        }, ui.lp(-2, 28).apply { marginEnd = ui.dp(8) })
                    }
                }, ui.lp(-1, -2).apply { topMargin = ui.dp(12) })
                val biography = clean(person.optString("description"))
                val bioText = ui.text(
                    biography.ifBlank { "بیوگرافی این هنرمند هنوز منتشر نشده است." },
                    14f,
                    0xffd0cfd7.toInt()
                ).apply {
                    maxLines = 3
                    ellipsize = TextUtils.TruncateAt.END
                    setLineSpacing(ui.dp(4).toFloat(), 1f)
                }
                addView(bioText, ui.lp(-1, -2).apply { topMargin = ui.dp(14) })
                // The button is created with an empty handler and wired afterwards, because the
                // listener has to refer to the button itself.
                val expand = ui.action("بیوگرافی کامل", "info") {}.apply {
                    visibility = View.GONE
                }
                expand.setOnClickListener {
                    // Int.MAX_VALUE marks the expanded state, so each click toggles between three
                    // lines and unlimited lines.
                    val expanded = bioText.maxLines == Int.MAX_VALUE
                    bioText.maxLines = if (expanded) 3 else Int.MAX_VALUE
                    expand.text = if (expanded) "بیوگرافی کامل" else "بستن متن"
                }
                addView(expand, ui.lp(166, 36).apply { topMargin = ui.dp(12) })
                // After layout, the toggle becomes visible only if the last shown line is
                // ellipsized, meaning the biography runs past three lines.
                bioText.post {
                    val layout = bioText.layout
                    expand.visibility = if (layout != null && layout.lineCount > 0 &&
                        layout.getEllipsisCount(layout.lineCount - 1) > 0
                    ) {
                        View.VISIBLE
                    } else View.GONE
                }
                // The count covers only the works loaded so far, and the suffix changes depending
                // on whether more pages remain.
                addView(ui.text(
                    "${ui.fa(profile.works.size)} اثر${if (profile.nextPage != null) " دریافت‌شده" else " در نمایش"}",
                    12f,
                    ui.muted
                ), ui.lp(-1, -2).apply { topMargin = ui.dp(16) })
            }, ui.lp(0, -2).apply {
                weight = 1f
                marginEnd = ui.dp(38)
            })
            addView(ui.portrait(person.optString("name"), person.optString("image")), ui.lp(164, 164))
        }, ui.lp(-1, -2))

        body.addView(ui.row().apply {
            setPadding(ui.dp(40), ui.dp(16), ui.dp(40), ui.dp(12))
            addView(ui.text("فیلم‌شناسی", 23f, bold = true), ui.lp(0, -2).apply { weight = 1f })
            // "latest", or any sort value not listed here, falls through to the default label.
            val label = when (state.sort) {
                "latest_update" -> "آخرین به‌روزرسانی"
                "highest_imdb" -> "بالاترین امتیاز"
                "lowest_imdb" -> "کمترین امتیاز"
                else -> "تازه‌ترین"
            }
            addView(ui.action("ترتیب: $label", "filter") {
                val options = arrayOf("تازه‌ترین سال ساخت", "بالاترین امتیاز IMDb", "آخرین به‌روزرسانی", "کمترین امتیاز IMDb")
                // values is aligned with options by index; if state.sort is not in values, indexOf
                // gives -1 and no option is checked.
                val values = listOf("latest", "highest_imdb", "latest_update", "lowest_imdb")
                AlertDialog.Builder(activity)
                    .setTitle("ترتیب آثار")
                    .setSingleChoiceItems(options, values.indexOf(state.sort)) { dialog, which ->
                        dialog.dismiss()
                        // A new sort clears the remembered focus and starts a full reload from
                        // page 1.
                        state.sort = values[which]
                        state.focusedWork = null
                        pendingFocus = null
                        fetch(false)
                    }
                    .setNegativeButton("بستن", null)
                    .show()
            }, ui.lp(-2, 36))
        })

        // With no works, only this message, the sort row and the footer are shown, since both
        // sections below skip empty lists.
        if (profile.works.isEmpty()) body.addView(
            ui.text("هنوز فیلم یا سریالی برای این هنرمند در نمایش ثبت نشده است.", 16f, ui.muted),
            ui.lp(-1, -2, 40)
        )
        // Only works typed "movie" or "series" get a row; any other type is left out.
        listOf("movie" to "فیلم‌ها", "series" to "سریال‌ها").forEach { (type, heading) ->
            val items = profile.works.filter { it.optString("type") == type }
            if (items.isEmpty()) return@forEach
            body.addView(ui.heading(heading))
            val row = ui.row().apply {
                setPadding(ui.dp(34), ui.dp(7), ui.dp(34), ui.dp(12))
                items.forEach { item ->
                    val key = "${item.optString("type")}:${item.optString("id")}"
                    val card = ui.card(item) { opened ->
                        state.focusedWork = key
                        state.scrollY = scroll.scrollY
                        onOpen(opened, state)
                    }
                    addView(card, ui.lp(146, -2, 6))
                    // Only the first matching card takes focus, and the key is cleared so later
                    // renders do not steal focus again; posting waits until the card is attached.
                    if (key == pendingFocus) {
                        pendingFocus = null
                        card.post { card.requestFocus() }
                    }
                }
            }
            body.addView(HorizontalScrollView(activity).apply {
                isHorizontalScrollBarEnabled = false
                clipChildren = false
                clipToPadding = false
                addView(row)
            })
        }
        // This is reset on every render, so a profile with no next page leaves no stale button for
        // fetch to change.
        moreButton = null
        if (profile.nextPage != null) {
            val button = ui.action("آثار بیشتر", "grid", true) { fetch(true) }
            moreButton = button
            body.addView(
                button,
                ui.lp(190, 44).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = ui.dp(20)
                    bottomMargin = ui.dp(24)
                }
            )
        }
        body.addView(ui.text("نمایش  •  جهان آثار هنرمندان", 12f, ui.muted).apply {
            gravity = Gravity.CENTER
            setPadding(0, ui.dp(22), 0, ui.dp(30))
        })
        // The scroll is posted so it runs after layout, when the rebuilt body has its full height
        // to scroll within.
        if (restore) scroll.post { scroll.scrollTo(0, state.scrollY) }
    }
}
