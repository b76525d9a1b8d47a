/*
 * Shows the viewer's recent-viewing profile as a focusable TV card that switches between loading,
 * error and loaded states. Each state rebuilds the card through reset(), which keeps a fixed
 * header and hands back an empty body for that state to fill. When a persona is present, the
 * loaded state adds a button that opens a scrollable detail dialog. The open dialog is kept in
 * detail so that at most one exists per card, and dispose() closes it. The constructor starts in
 * the loading state, and callers later switch it with show() or error().
 */
package com.bridador.tv

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView

/**
 * onRetry is wired only to the error state's button and onShare only to the dialog's footer
 * button; the card itself never calls either on its own.
 */
class ViewerInsightsCard(
    private val activity: Activity,
    private val onShare: () -> Unit,
    private val onRetry: () -> Unit
) : LinearLayout(activity) {
    private val ui = TvUi(activity)
    /**
     * Holds the dialog currently open from this card, or null; open() replaces it, while dispose()
     * and the dismiss listener clear it.
     */
    private var detail: Dialog? = null
    /**
     * peach and violet pick a darker or lighter shade from the palette's light flag; peach marks
     * highlights and the movie share, violet the series share.
     */
    private val peach = if (ui.palette.light) 0xFF9B3D20.toInt() else 0xFFFFBF9D.toInt()
    private val violet = if (ui.palette.light) 0xFF7042B5.toInt() else 0xFFC5ACFF.toInt()

    init {
        orientation = VERTICAL
        layoutDirection = LAYOUT_DIRECTION_RTL
        tag = "viewer-insights-card"
        // The whole card is one focus/click target that forwards to its action button.
        id = generateViewId()
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        // Only one of the two tags exists at a time, so a click goes to the open button in the
        // loaded state or the retry button in the error state; while loading, or when the persona
        // is null, neither exists and the click does nothing.
        setOnClickListener { (findViewWithTag<View>("insights-open") ?: findViewWithTag<View>("insights-retry"))?.performClick() }
        setOnFocusChangeListener { target, hasFocus ->
            (background as? GradientDrawable)?.setStroke(ui.dp(if (hasFocus) 2 else 1), if (hasFocus) ui.accent else ui.border)
            if (hasFocus) {
                // Passing the card's full bounds with immediate=true asks any scrolling ancestor
                // to bring the whole focused card into view at once.
                target.requestRectangleOnScreen(Rect(0, 0, target.width, target.height), true)
            }
        }
        setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(18))
        // The dark theme uses a three-stop gradient and the light theme a two-stop one, both
        // running top-right to bottom-left.
        val bg = GradientDrawable(
            GradientDrawable.Orientation.TR_BL,
            if (ui.palette.light) intArrayOf(0xFFFFF1E6.toInt(), 0xFFF3EDFF.toInt())
            else intArrayOf(0xFF39251F.toInt(), 0xFF211B31.toInt(), 0xFF181822.toInt())
        )
        bg.cornerRadius = ui.dp(22).toFloat()
        bg.setStroke(ui.dp(1), if (ui.palette.light) 0xFFE6CDBD.toInt() else 0xFF604438.toInt())
        background = bg
        // Starting in the loading state means the card is never shown without content before
        // show() or error() is called.
        loading()
    }

    /**
     * removeAllViews drops every child, including tagged buttons from the previous state, so the
     * card click can never reach a stale button.
     */
    private fun reset(): LinearLayout {
        removeAllViews()
        addView(ui.row().apply {
            addView(ui.text("سینمای من", 12f, peach, true), ui.lp(0, -2).apply { weight = 1f })
            addView(ui.text("۳۰ روز اخیر", 10f, ui.muted))
        }, ui.lp(-1, -2))
        // The returned column is already attached under the header, so callers only add their own
        // rows to it.
        return ui.column().also { addView(it, ui.lp(-1, -2).apply { topMargin = ui.dp(16) }) }
    }

    fun loading() {
        val body = reset()
        body.addView(ui.text("هر انتخابت، یک داستان", 22f, ui.foreground, true))
        body.addView(ui.row().apply {
            addView(ProgressBar(activity).apply { isIndeterminate = true }, ui.lp(18, 18).apply { marginEnd = ui.dp(10) })
            addView(copy("داریم داستان سلیقه‌ات را می‌خوانیم…", 12f), ui.lp(0, -2).apply { weight = 1f })
        }, ui.lp(-1, -2).apply { topMargin = ui.dp(16) })
    }

    fun error() {
        val body = reset()
        body.addView(ui.text("داستانت منتظرته", 22f, ui.foreground, true))
        body.addView(copy("فعلاً نتوانستیم تحلیلت را دریافت کنیم. کمی بعد دوباره سر بزن.", 13f), ui.lp(-1, -2).apply { topMargin = ui.dp(10) })
        // The insights-retry tag is what the card-wide click listener looks up.
        body.addView(ui.action("دریافت دوبارهٔ تحلیل", "refresh") { onRetry() }.apply { tag = "insights-retry" }, ui.lp(-1, 48).apply { topMargin = ui.dp(16) })
    }

    /**
     * A null persona gets fallback headline and subtitle texts and an explanatory line but no open
     * button, so the dialog can only be opened with a real persona.
     */
    internal fun show(insights: ViewerInsights) {
        val persona = insights.persona
        val body = reset()
        body.addView(ui.row().apply {
            addView(ui.column().apply {
                addView(ui.text(persona?.headline ?: "قصهٔ تو از اینجا شروع می‌شود", 23f, ui.foreground, true).apply {
                    tag = "insights-headline"
                    setLineSpacing(ui.dp(4).toFloat(), 1f)
                }, ui.lp(-1, -2))
                addView(copy(persona?.subtitle ?: "هنوز برای شناخت سلیقه‌ات زود است", 12f), ui.lp(-1, -2).apply { topMargin = ui.dp(9) })
            }, ui.lp(0, -2).apply { weight = 1f })
            addView(SignatureSeal(activity), ui.lp(72, 88).apply { marginStart = ui.dp(12) })
        }, ui.lp(-1, -2))
        if (persona == null) {
            body.addView(copy("با تماشای فیلم و سریال، سلیقهٔ سینمایی‌ات کم‌کم شکل می‌گیرد. دفعهٔ بعد همین‌جا منتظرته.", 13f), ui.lp(-1, -2).apply { topMargin = ui.dp(14) })
        } else {
            body.addView(copy("انتخاب‌هایت از تو چه می‌گویند؟", 12f), ui.lp(-1, -2).apply { topMargin = ui.dp(12) })
            // Tagged insights-open for the card click listener; each press calls open() again,
            // which replaces any dialog already showing.
            body.addView(ui.action("داستان سلیقه‌ام را بخوانم", "star", true) { open(persona) }.apply { tag = "insights-open" }, ui.lp(-1, 50).apply { topMargin = ui.dp(14) })
        }
        body.addView(copy("بر اساس تماشای این حساب در همهٔ دستگاه‌ها · ۳۰ روز گذشته", 10f).apply { gravity = Gravity.CENTER }, ui.lp(-1, -2).apply { topMargin = ui.dp(12) })
    }

    /**
     * Clearing detail here as well leaves the field null whether or not the dismiss listener has
     * run yet.
     */
    fun dispose() { detail?.dismiss(); detail = null }

    private fun open(persona: ViewerPersona) {
        // Dismissing the previous dialog first keeps only one detail dialog open; the new one is
        // stored in detail right after it is created.
        detail?.dismiss()
        val dialog = Dialog(activity).also { detail = it }

        // The shell's child order matters: header row first, weighted scroll area next, footer
        // last, because the focus wiring below finds buttons by child index.
        val shell = ui.column().apply {
            tag = "insights-detail"
            layoutDirection = LAYOUT_DIRECTION_RTL
            background = ui.shape(ui.ink, ui.border, 24)
            clipChildren = true
            clipToOutline = true
        }

        shell.addView(ui.row().apply {
            setPadding(ui.dp(20), ui.dp(16), ui.dp(20), ui.dp(8))
            setBackgroundColor(ui.ink)
            addView(ui.text("سینمای من", 15f, ui.foreground, true), ui.lp(0, -2).apply { weight = 1f })
            // The close button is the header row's second child, the index the focus wiring uses.
            addView(ui.action("بستن", "close") { dialog.dismiss() }, ui.lp(88, 48))
        })

        // Making the scroll view focusable lets DPAD focus rest on it and scroll; its generated id
        // is what the nextFocus links point to.
        val scrollView = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            id = generateViewId()
            tag = "insights-scroll"
            isFocusable = true
            isFocusableInTouchMode = true
            clipChildren = true
            clipToPadding = true
        }
        val content = ui.column().apply { setPadding(ui.dp(22), ui.dp(12), ui.dp(22), ui.dp(24)) }

        content.addView(SignatureSeal(activity), ui.lp(108, 108).apply { gravity = Gravity.CENTER_HORIZONTAL })
        content.addView(ui.text("این تویی، از دریچهٔ سینما", 11f, peach).apply { gravity = Gravity.CENTER }, ui.lp(-1, -2).apply { topMargin = ui.dp(12) })
        content.addView(ui.text(persona.headline, 27f, ui.foreground, true).apply {
            gravity = Gravity.CENTER
            setLineSpacing(ui.dp(4).toFloat(), 1f)
        }, ui.lp(-1, -2).apply { topMargin = ui.dp(10) })
        content.addView(copy(persona.subtitle, 12f).apply { gravity = Gravity.CENTER }, ui.lp(-1, -2).apply { topMargin = ui.dp(10) })

        // The style pill is added only for a non-blank style; otherwise the narrative card follows
        // the subtitle directly.
        if (persona.style.isNotBlank()) {
            val stylePill = ui.text(persona.style, 11f, peach, true).apply {
                gravity = Gravity.CENTER
                setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8))
                background = ui.shape(if (ui.palette.light) 0xFFFFE6D7.toInt() else 0xFF35251F.toInt(), 0, 30)
            }
            content.addView(stylePill, ui.lp(-2, -2).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = ui.dp(16)
            })
        }

        val narrativeCard = ui.column().apply {
            setPadding(ui.dp(18), ui.dp(18), ui.dp(18), ui.dp(18))
            background = ui.gradient(0xFF2B2229.toInt(), 0xFF1B1D2A.toInt(), 16)
        }
        narrativeCard.addView(
            copy(RailCaption.fa(persona.narrative), 14f).apply {
                tag = "insights-narrative"
                setTextColor(ui.foreground)
                // Turning focus off for the text keeps DPAD focus on the scroll view, so up and
                // down scroll the dialog.
                isFocusable = false
            },
            ui.lp(-1, -2)
        )
        content.addView(narrativeCard, ui.lp(-1, -2).apply { topMargin = ui.dp(24) })

        // The whole genre section is skipped for an empty list. Rank 0, the first entry, is bold
        // and peach; the others are plain and muted.
        if (persona.genres.isNotEmpty()) {
            content.addView(sectionTitle("ژانرهای محبوب من"), ui.lp(-1, -2).apply { topMargin = ui.dp(28) })
            content.addView(copy("سهم ژانرها از تماشای این حساب", 11f), ui.lp(-1, -2).apply { topMargin = ui.dp(5) })
            persona.genres.forEachIndexed { rank, genre ->
                content.addView(ui.row().apply {
                    addView(ui.text(genre.name, 13f, ui.foreground, rank == 0), ui.lp(0, -2).apply { weight = 1f })
                    addView(ui.text("${percent(genre.percentage)}٪", 12f, if (rank == 0) peach else ui.muted))
                }, ui.lp(-1, -2).apply { topMargin = ui.dp(16) })
                // With a null remainder the unfilled part has no color of its own, so the track's
                // border-colored background shows through; LTR makes the bar fill from the left.
                content.addView(ratioTrack(genre.percentage, ui.accent, null, LAYOUT_DIRECTION_LTR).apply { tag = "insights-genre-track" }, ui.lp(-1, 6).apply { topMargin = ui.dp(8) })
            }
        }

        content.addView(sectionTitle("یک فیلم، یا قسمت بعدی؟"), ui.lp(-1, -2).apply { topMargin = ui.dp(28) })
        // movieRatio and seriesRatio are read separately: the bar is drawn from movieRatio alone,
        // while the labels and description show both values as given.
        val ratio = ratioTrack(persona.movieRatio, ui.accent, violet).apply {
            contentDescription = "فیلم ${percent(persona.movieRatio)} درصد، سریال ${percent(persona.seriesRatio)} درصد"
            // This overrides the NO that ratioTrack sets, so screen readers announce the combined
            // description for this one track only.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            tag = "insights-ratio"
        }
        content.addView(ratio, ui.lp(-1, 10).apply { topMargin = ui.dp(16) })
        content.addView(ui.row().apply {
            addView(ui.text("فیلم  ${percent(persona.movieRatio)}٪", 12f, peach, true), ui.lp(0, -2).apply { weight = 1f })
            addView(ui.text("سریال  ${percent(persona.seriesRatio)}٪", 12f, violet, true))
        }, ui.lp(-1, -2).apply { topMargin = ui.dp(10) })

        if (persona.topTitles.isNotEmpty()) {
            content.addView(sectionTitle("قصه‌هایی که بیشتر همراهت بودند"), ui.lp(-1, -2).apply { topMargin = ui.dp(28) })
            persona.topTitles.forEachIndexed { rank, title ->
                content.addView(ui.row().apply {
                    setPadding(0, ui.dp(14), 0, ui.dp(14))
                    // The ranking number is left-padded with '۰' to two characters, so a
                    // single-character result gains one leading zero and longer ones are
                    // unchanged.
                    addView(ui.text(ui.fa(rank + 1).padStart(2, '۰'), 23f, peach, true), ui.lp(40, -2))
                    addView(ui.column().apply {
                        addView(ui.text(title.name, 14f, ui.foreground, true), ui.lp(-1, -2))
                        addView(copy("${if (title.series) "سریال" else "فیلم"} · ${ui.fa(title.minutes)} دقیقه همراهی", 11f), ui.lp(-1, -2).apply { topMargin = ui.dp(6) })
                    }, ui.lp(0, -2).apply { weight = 1f })
                }, ui.lp(-1, -2))
            }
        }

        content.addView(copy("این داستان از انتخاب‌های همین حساب در ۳۰ روز گذشته شکل گرفته و با تماشای تو تغییر می‌کند.", 11f).apply {
            gravity = Gravity.CENTER
        }, ui.lp(-1, -2).apply { topMargin = ui.dp(24) })

        // WRAP_CONTENT height lets the content grow taller than the scroll view, which is what
        // makes it scroll.
        scrollView.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        val scrollFrame = FrameLayout(activity).apply {
            background = ColorDrawable(ui.ink)
            clipChildren = true
            clipToPadding = true
            clipToOutline = true
        }
        scrollFrame.addView(scrollView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        // Zero height with weight 1 gives the scroll area whatever height remains between the
        // header and the footer.
        shell.addView(scrollFrame, ui.lp(-1, 0).apply { weight = 1f })

        shell.addView(ui.column().apply {
            setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(16))
            setBackgroundColor(ui.ink)
            addView(ui.action("ساخت کارت سلیقه‌ام", "share", true) { onShare() }.apply { tag = "insights-share" }, ui.lp(-1, 50))
        }, ui.lp(-1, -2))

        // Explicit DPAD routes from the close and share buttons into the scroll view.
        val closeButton = (shell.getChildAt(0) as ViewGroup).getChildAt(1)
        closeButton.nextFocusDownId = scrollView.id
        (shell.getChildAt(shell.childCount - 1) as ViewGroup).getChildAt(0).nextFocusUpId = scrollView.id

        dialog.setContentView(shell)
        // Clearing only when detail is still this dialog stops an older dialog's late dismiss from
        // nulling a newer one opened by open().
        dialog.setOnDismissListener { if (detail === dialog) detail = null }
        dialog.show()

        // The window is sized after show(). For example, on a 1280x720-pixel screen where dp
        // values equal pixels, the width is min(760, 1216) = 760 and the height is 720 × 0.9 =
        // 648.
        dialog.window?.apply {
            // A transparent window background lets the shell's rounded shape show through at its
            // corners.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(
                minOf(ui.dp(760), activity.resources.displayMetrics.widthPixels - ui.dp(64)),
                (activity.resources.displayMetrics.heightPixels * 0.9f).toInt()
            )
            setGravity(Gravity.CENTER)
            setDimAmount(0.7f)
        }
    }

    /**
     * Muted secondary text with extra line spacing, used for every descriptive line in the card
     * and the dialog.
     */
    private fun copy(value: String, size: Float) = ui.text(value, size, ui.muted).apply { setLineSpacing(ui.dp(5).toFloat(), 1f) }
    private fun sectionTitle(value: String) = ui.text(value, 16f, ui.foreground, true)

    /**
     * percentage is treated as 0 to 100 and split into two weighted children: 62.5 gives weights
     * 62.5 and 37.5. At 0 only the remainder is added, and at 100 only the tint.
     */
    private fun ratioTrack(percentage: Double, tint: Int, remainder: Int?, direction: Int = LAYOUT_DIRECTION_RTL): LinearLayout =
        ui.row().apply {
            layoutDirection = direction
            background = ui.shape(ui.border, ui.border, 8)
            clipToOutline = true
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            // coerceIn passes NaN through unchanged, and NaN fails both comparisons below, so a
            // NaN percentage leaves the track with no children.
            val fraction = percentage.toFloat().coerceIn(0f, 100f)
            if (fraction > 0f) addView(View(activity).apply { setBackgroundColor(tint) }, LinearLayout.LayoutParams(0, -1, fraction))
            if (fraction < 100f) addView(View(activity).apply { remainder?.let { setBackgroundColor(it) } }, LinearLayout.LayoutParams(0, -1, 100f - fraction))
        }
}
