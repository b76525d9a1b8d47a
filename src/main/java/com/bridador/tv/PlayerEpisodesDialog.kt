/*
 * Shows a side-panel dialog inside the player for picking an episode of a series, with a column of
 * season buttons and a RecyclerView of the chosen season's episodes, all driven by D-pad keys.
 * Each time the dialog is shown, fetch runs load on the given scope, then builds the season
 * buttons, shows the chosen season and focuses an episode row. Clicking a row runs play through
 * openEpisode, and the dialog closes if play succeeds. The busy flag blocks clicks and new fetches
 * while a coroutine runs. pendingFocus passes a deferred focus request from focusEpisode to the
 * adapter's attach callback, and dismiss cancels whatever job is running.
 */
package com.bridador.tv

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Episode browser for series inside the player: a season column next to a
 * RecyclerView of the selected season's episodes, driven by the remote's D-pad.
 */
class PlayerEpisodesDialog(
    activity: Activity,
    private val scope: CoroutineScope,
    private val current: PlayerEpisodeRoute,
    private val load: suspend () -> List<PlayerSeason>,
    private val play: suspend (season: Int, episode: Int) -> Unit,
) : Dialog(activity) {
    private val ui = TvUi(activity)
    /**
     * Holds the most recently launched fetch or play coroutine so dismiss can cancel it; each
     * launch overwrites the previous reference.
     */
    private var job: Job? = null
    /**
     * True while load or play is running; option buttons, episode rows and fetch all check it and
     * do nothing while it is set.
     */
    private var busy = false
    private var seasons: List<PlayerSeason> = emptyList()
    /**
     * Starts at the playing season and is re-chosen after each successful load; the episodes
     * getter, the heading and the adapter all follow it.
     */
    private var selectedSeason = current.season
    /**
     * Adapter position that should take focus once its row is bound and attached, or null when no
     * focus request is waiting; showSeason, dismiss, a Right key press on a row, and the granting
     * of focus all clear it.
     */
    private var pendingFocus: Int? = null

    private val panel = column().apply {
        // Right-to-left direction puts the season column on the right and the episode list on its
        // left, which is why Left moves into episodes and Right moves back to seasons.
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        setPadding(ui.dp(24), ui.dp(20), ui.dp(24), ui.dp(16))
        setBackgroundColor(0xFF11141C.toInt())
    }
    private val status = ui.text("", 11f, ui.muted).apply { visibility = View.GONE }
    private val seasonList = column()
    private val heading = ui.text("", 16f, bold = true)
    private val count = ui.text("", 11f, ui.muted)
    private val list = RecyclerView(context).apply {
        id = View.generateViewId()
        layoutManager = LinearLayoutManager(context)
        clipChildren = true
        clipToPadding = true
        setPadding(ui.dp(2), ui.dp(2), ui.dp(2), ui.dp(2))
        itemAnimator = null
        overScrollMode = View.OVER_SCROLL_NEVER
    }
    /**
     * Season number to its button, rebuilt by buildSeasons; used for selected state and for moving
     * focus between seasons.
     */
    private val seasonButtons = mutableMapOf<Int, Button>()
    /**
     * Season number to the adapter position of the last focused episode row in that season; never
     * cleared, so returning to a season restores its row, even after a reload.
     */
    private val remembered = mutableMapOf<Int, Int>()
    private val close = option("×") {
        dismiss()
    }.apply {
        contentDescription = "بستن فهرست"
        textSize = 24f
        gravity = Gravity.CENTER
        setPadding(0, 0, 0, 0)
    }
    private val retry = option("تلاش دوباره") { fetch() }.apply { visibility = View.GONE }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Replaces the busy-checking listener that option installed, so the close button still
        // dismisses while a load or play is running.
        close.setOnClickListener { dismiss() }
        // Down from the close button goes straight to the selected season's button instead of
        // relying on default focus search.
        close.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return@setOnKeyListener false
            seasonButtons[selectedSeason]?.requestFocus()
            true
        }
        panel.addView(ui.row().apply {
            clipChildren = true
            addView(ui.text("فصل‌ها و قسمت‌ها", 21f, bold = true), ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply { weight = 1f })
            addView(close, ui.lp(36, 36))
        }, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 40))
        panel.addView(ui.text("در حال تماشا  •  فصل ${ui.fa(current.season)}، قسمت ${ui.fa(current.episode)}", 11f, ui.accent), ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = ui.dp(8)
            bottomMargin = ui.dp(18)
        })
        panel.addView(View(context).apply { setBackgroundColor(ui.border) }, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 1))
        panel.addView(status, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(8) })
        panel.addView(retry, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 40))

        val body = ui.row().apply {
            gravity = Gravity.TOP
            clipChildren = true
            clipToPadding = true
        }
        val seasonColumn = column().apply {
            addView(ui.text("فصل‌ها", 11f, ui.muted), ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 30))
            addView(ScrollView(context).apply {
                clipChildren = true
                clipToPadding = true
                isVerticalScrollBarEnabled = false
                addView(seasonList)
            }, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0).apply { weight = 1f })
        }
        body.addView(seasonColumn, ui.lp(92, ViewGroup.LayoutParams.MATCH_PARENT))
        body.addView(View(context).apply { setBackgroundColor(ui.border) }, ui.lp(1, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            marginStart = ui.dp(16)
            marginEnd = ui.dp(16)
        })
        body.addView(column().apply {
            addView(ui.row().apply {
                addView(heading, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply { weight = 1f })
                addView(count)
            }, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 30))
            addView(list, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0).apply {
                weight = 1f
                topMargin = ui.dp(6)
            })
        }, ui.lp(0, ViewGroup.LayoutParams.MATCH_PARENT).apply { weight = 1f })
        panel.addView(body, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0).apply {
            weight = 1f
            topMargin = ui.dp(16)
            bottomMargin = ui.dp(14)
        })
        panel.addView(View(context).apply { setBackgroundColor(ui.border) }, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 1))
        panel.addView(ui.text("چپ و راست: فصل / قسمت     •     بازگشت: بستن", 10f, ui.muted), ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 24).apply { topMargin = ui.dp(8) })
        setContentView(panel)
        // Window styling is applied on show: a transparent background, light dim, right gravity,
        // full height, and a width of 460 dp capped at the screen width.
        setOnShowListener {
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setDimAmount(0.30f)
                setGravity(Gravity.RIGHT)
                setLayout((ui.dp(460)).coerceAtMost(activity.resources.displayMetrics.widthPixels), ViewGroup.LayoutParams.MATCH_PARENT)
            }
            // Reloads on every show; a show that happens while a load or play is still running is
            // ignored by the busy check.
            fetch()
        }
    }

    /**
     * Recomputed on every read from seasons and selectedSeason; empty when no loaded season has
     * that number.
     */
    private val episodes: List<PlayerEpisode>
        get() = seasons.firstOrNull { it.number == selectedSeason }?.episodes.orEmpty()

    private fun column() = ui.column().apply {
        clipChildren = true
        clipToPadding = true
    }

    /**
     * Shared button builder: minimum sizes are zeroed so the layout params alone set the size, and
     * clicks are dropped while busy.
     */
    private fun option(text: String, action: () -> Unit) = Button(context).apply {
        id = View.generateViewId()
        this.text = text
        textSize = 12f
        typeface = ui.bold
        isAllCaps = false
        isFocusableInTouchMode = true
        minWidth = 0
        minimumWidth = 0
        minHeight = 0
        minimumHeight = 0
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        setPadding(ui.dp(12), 0, ui.dp(12), 0)
        setTextColor(context.getColorStateList(R.color.player_button_text))
        background = context.getDrawable(R.drawable.player_button_background)
        stateListAnimator = null
        setOnClickListener { if (!busy) action() }
    }

    /**
     * An empty value hides the status line entirely, so it takes no space.
     */
    private fun message(value: String) {
        status.text = value
        status.visibility = if (value.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Loads the seasons on the dialog's scope; the UI is rebuilt only after load returns, and a
     * failure leaves the old seasons in place and offers a retry.
     */
    private fun fetch() {
        if (busy) return
        busy = true
        message("در حال دریافت قسمت‌ها…")
        retry.visibility = View.GONE
        job = scope.launch {
            try {
                seasons = load()
                busy = false
                // Prefers the playing season, then the first loaded one, then the playing number
                // even if absent; for example, a current season of 3 with loaded seasons 1 and 2
                // selects season 1.
                selectedSeason = seasons.firstOrNull { it.number == current.season }?.number
                    ?: seasons.firstOrNull()?.number
                    ?: current.season
                buildSeasons()
                showSeason()
                // indexOfFirst returns -1 when the playing episode is not in the selected season,
                // so this becomes 0 and the first row is focused.
                focusEpisode(episodes.indexOfFirst { it.number == current.episode }.coerceAtLeast(0))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // busy is reset before the retry button gets focus, because the retry click goes
                // through option's busy check.
                busy = false
                message("دریافت قسمت‌ها انجام نشد. دوباره تلاش کنید.")
                retry.visibility = View.VISIBLE
                retry.requestFocus()
            }
        }
    }

    /**
     * Rebuilds one button per loaded season in list order; focus moves between neighbours by list
     * index, and each button is looked up by its season number.
     */
    private fun buildSeasons() {
        seasonList.removeAllViews()
        seasonButtons.clear()
        seasons.forEachIndexed { index, season ->
            val button = option("فصل ${ui.fa(season.number)}") {
                // Choosing another season swaps the list; choosing the one already selected moves
                // focus into its remembered row, or the first row.
                if (selectedSeason != season.number) {
                    selectedSeason = season.number
                    showSeason()
                } else {
                    focusEpisode(remembered[selectedSeason] ?: 0)
                }
            }.apply {
                gravity = Gravity.CENTER
                contentDescription = "فصل ${ui.fa(season.number)}، ${ui.fa(season.episodes.size)} قسمت"
                setOnKeyListener { _, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    when (keyCode) {
                        // Up from the first season goes to the close button, and Down on the last
                        // season is consumed, so focus stays inside the column.
                        KeyEvent.KEYCODE_DPAD_UP -> (if (index == 0) close else seasonButtons[seasons[index - 1].number])?.requestFocus()
                        KeyEvent.KEYCODE_DPAD_DOWN -> if (index < seasons.lastIndex) seasonButtons[seasons[index + 1].number]?.requestFocus()
                        // Left enters the episode list at the row last focused in this season.
                        KeyEvent.KEYCODE_DPAD_LEFT -> if (!busy) focusEpisode(remembered[selectedSeason] ?: 0)
                        // Right is consumed so focus cannot leave the panel on that side.
                        KeyEvent.KEYCODE_DPAD_RIGHT -> Unit
                        else -> return@setOnKeyListener false
                    }
                    true
                }
            }
            seasonButtons[season.number] = button
            seasonList.addView(button, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 46).apply { bottomMargin = ui.dp(8) })
        }
    }

    private fun showSeason() {
        // Any waiting focus request referred to the old adapter's positions, so it is dropped
        // before the adapter is replaced.
        pendingFocus = null
        seasonButtons.forEach { (number, button) -> button.isSelected = number == selectedSeason }
        heading.text = "فصل ${ui.fa(selectedSeason)}"
        count.text = ui.fa(episodes.size) + " قسمت"
        message(
            when {
                seasons.isEmpty() -> "فصلی برای این سریال موجود نیست"
                episodes.isEmpty() -> "قسمتی برای این فصل منتشر نشده"
                else -> ""
            }
        )
        // A fresh adapter gets a copy of the season's episodes and its number, so its rows keep
        // matching even if selectedSeason changes later.
        list.adapter = EpisodeAdapter(episodes.toList(), selectedSeason)
        // Only scrolls to the remembered row; focus stays on the season button until Left is
        // pressed or the button is clicked again.
        list.scrollToPosition(remembered[selectedSeason] ?: 0)
    }

    /**
     * Clamps the position into range, for example 7 becomes 4 for five episodes, and focuses the
     * row once its view exists; with no episodes, focus returns to the season button.
     */
    private fun focusEpisode(position: Int) {
        if (episodes.isEmpty()) {
            seasonButtons[selectedSeason]?.requestFocus()
            return
        }
        val safe = position.coerceIn(0, episodes.lastIndex)
        pendingFocus = safe
        list.scrollToPosition(safe)
        // Focus can only be requested after RecyclerView has bound and attached the row.
        list.post {
            // Gives up if the dialog has closed or a newer request replaced this one; if the row
            // is not bound yet, pendingFocus stays set for onViewAttachedToWindow.
            if (!isShowing || pendingFocus != safe) return@post
            val holder = list.findViewHolderForAdapterPosition(safe) ?: return@post
            holder.itemView.also {
                pendingFocus = null
                it.requestFocus()
            }
        }
    }

    /**
     * Sets busy so no other row or button acts during play; success closes the dialog, and failure
     * clears busy so the same row can be picked again.
     */
    private fun openEpisode(season: Int, episode: Int) {
        busy = true
        message("در حال آماده‌سازی فصل ${ui.fa(season)} قسمت ${ui.fa(episode)}…")
        job = scope.launch {
            try {
                play(season, episode)
                dismiss()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                busy = false
                message("پخش ممکن نشد؛ برای تلاش دوباره، قسمت را انتخاب کنید.")
            }
        }
    }

    /**
     * Cancelling the job stops a running load or play, and clearing pendingFocus stops any posted
     * focus callback from acting later.
     */
    override fun dismiss() {
        pendingFocus = null
        job?.cancel()
        job = null
        super.dismiss()
    }

    private inner class EpisodeAdapter(
        val items: List<PlayerEpisode>,
        val season: Int,
    ) : RecyclerView.Adapter<EpisodeHolder>() {
        /**
         * Counts the snapshot passed in, not the live episodes getter.
         */
        override fun getItemCount() = items.size

        /**
         * Builds each row in code at a fixed height of 66 dp: a square number badge followed by a
         * title and a detail line.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeHolder {
            val row = ui.row().apply {
                id = View.generateViewId()
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                isFocusable = true
                isFocusableInTouchMode = true
                isClickable = true
                clipChildren = true
                setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8))
                background = context.getDrawable(R.drawable.player_button_background)
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(66)).apply {
                    bottomMargin = ui.dp(8)
                }
            }
            val number = ui.text("", 17f, bold = true).apply {
                gravity = Gravity.CENTER
                background = ui.shape(0xFF242935.toInt(), r = 8)
            }
            row.addView(number, ui.lp(38, 38))
            val textColumn = column()
            val title = ui.text("", 14f, bold = true)
            val detail = ui.text("", 10f, ui.muted)
            textColumn.addView(title, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            textColumn.addView(detail, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(5) })
            row.addView(textColumn, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                weight = 1f
                marginStart = ui.dp(12)
            })
            return EpisodeHolder(row, number, title, detail)
        }

        override fun onBindViewHolder(holder: EpisodeHolder, index: Int) {
            val episode = items[index]
            // Uses the adapter's own season, so the playing marker appears only in the list of the
            // season that is actually playing.
            val playing = season == current.season && episode.number == current.episode
            holder.number.text = if (playing) "▶" else ui.fa(episode.number)
            holder.number.setTextColor(if (playing) ui.accent else Color.WHITE)
            holder.title.text = "قسمت ${ui.fa(episode.number)}"
            holder.detail.text = when {
                playing -> "در حال پخش"
                !episode.playable -> "هنوز منتشر نشده"
                else -> "تماشای این قسمت"
            }
            holder.detail.setTextColor(if (playing) ui.accent else ui.muted)
            holder.row.isSelected = playing
            // Rows that are neither playing nor playable are dimmed, and clicking them does
            // nothing.
            holder.row.alpha = if (!playing && !episode.playable) 0.55f else 1f
            holder.row.contentDescription = "فصل ${ui.fa(season)}، ${holder.title.text}، ${holder.detail.text}"
            // Records this row's position as the season's remembered row whenever it gains focus.
            holder.row.setOnFocusChangeListener { _, focused ->
                if (focused) remembered[season] = index
            }
            holder.row.setOnClickListener {
                if (busy) return@setOnClickListener
                // Picking the episode that is already playing just closes the dialog instead of
                // restarting it.
                if (playing) dismiss() else if (episode.playable) openEpisode(season, episode.number)
            }
            holder.row.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    // Up on the first row goes to close; other moves go through focusEpisode so a
                    // row that is off screen is scrolled in before it is focused, and Down on the
                    // last row is consumed.
                    KeyEvent.KEYCODE_DPAD_UP -> if (index == 0) close.requestFocus() else focusEpisode(index - 1)
                    KeyEvent.KEYCODE_DPAD_DOWN -> if (index < items.lastIndex) focusEpisode(index + 1)
                    KeyEvent.KEYCODE_DPAD_LEFT -> Unit
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Cleared first so a deferred focus request cannot pull focus back into
                        // the list after it moves to the season button.
                        pendingFocus = null
                        seasonButtons[selectedSeason]?.requestFocus()
                    }
                    else -> return@setOnKeyListener false
                }
                true
            }
        }

        /**
         * Completes a focus request whose row was not bound when focusEpisode's posted check ran;
         * the request and position are checked again after posting because either can change in
         * between.
         */
        override fun onViewAttachedToWindow(holder: EpisodeHolder) {
            if (pendingFocus == holder.bindingAdapterPosition) {
                holder.row.post {
                    if (isShowing && pendingFocus == holder.bindingAdapterPosition) {
                        pendingFocus = null
                        holder.row.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * Keeps direct references to each row's views so binding needs no view lookups.
     */
    private class EpisodeHolder(
        val row: LinearLayout,
        val number: TextView,
        val title: TextView,
        val detail: TextView,
    ) : RecyclerView.ViewHolder(row)
}
