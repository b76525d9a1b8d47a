/*
 * Drives a single hero slot from a list of slides. show picks an index with wrap-around, fills in
 * the texts and artwork, and asks for that slide's details. A coroutine on the activity's
 * lifecycle scope calls show every 8 s, but only while the view does not have focus. Details that
 * arrive later go through showDetails and are dropped if another slide is on screen by then.
 * dispose stops both the timer and further repaints.
 */
package com.bridador.tv

import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The featured carousel at the top of home: one slide at a time, moved by LEFT/RIGHT and every 8 s
 * while not focused. A slide shown asks for its details through [onHero]; CENTER opens it.
 */
class HomeHero(
    private val activity: ComponentActivity,
    private val slides: List<JSONObject>,
    private val onOpen: (JSONObject) -> Unit,
    private val onNav: (String) -> Unit,
    private val onHero: (JSONObject) -> Unit,
) : FrameLayout(activity) {
    private val ui = TvUi(activity)
    private val art = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val title = ui.text("", 30f, bold = true)
    private val english = ui.text("", 14f, ui.muted)
    private val meta = ui.text("", 13f, ui.foreground)
    private val rating = ui.text("", 13f, ui.gold)
    /**
     * Index of the slide on screen. Once show has run it always lies within slides.
     */
    private var index = 0
    /**
     * The auto-advance loop. It is cancelled before a new one starts, so at most one loop runs.
     */
    private var advance: Job? = null
    /**
     * Once set, show and autoAdvance return at once, so a late timer tick cannot repaint a
     * discarded view.
     */
    private var disposed = false

    init {
        tag = "home-hero"; isFocusable = true; isFocusableInTouchMode = true
        contentDescription = "پیشنهاد ویژه"
        addView(art, LayoutParams(-1, -1))
        // A gradient layer drawn between the artwork and the text column.
        addView(View(activity).apply { background = ui.gradient(0x00000000, 0xE0080A10.toInt(), 0) }, LayoutParams(-1, -1))
        addView(ui.column().apply {
            setPadding(ui.dp(40), ui.dp(24), ui.dp(40), ui.dp(24))
            addView(title); addView(english); addView(meta, ui.lp(-2, -2).apply { topMargin = ui.dp(8) }); addView(rating)
        }, LayoutParams(-1, -2, Gravity.BOTTOM or Gravity.START))
        minimumHeight = ui.dp(300)
        layoutParams = LayoutParams(-1, ui.dp(300))
        // Opens the slide currently shown. getOrNull makes a click on an empty slide list do
        // nothing.
        setOnClickListener { slides.getOrNull(index)?.let(onOpen) }
        // Gaining focus draws an accent outline and cancels auto-advance, so the slide stays put
        // while the user is on it. Losing focus relaunches the loop, which restarts the 8 s count
        // from zero.
        setOnFocusChangeListener { _, focus -> foreground = if (focus) ui.shape(0x00000000, ui.accent, 0).apply { setStroke(ui.dp(3), ui.accent) } else null; if (!focus) autoAdvance() else advance?.cancel() }
        setOnKeyListener { _, code, event ->
            val step = when (code) { KeyEvent.KEYCODE_DPAD_LEFT -> 1; KeyEvent.KEYCODE_DPAD_RIGHT -> -1; else -> 0 }
            // LEFT steps to index + 1 and RIGHT to index - 1. Both ACTION_DOWN and ACTION_UP are
            // consumed, but only DOWN moves the slide. With fewer than two slides the keys are not
            // consumed, so focus can move away.
            if (step == 0 || slides.size < 2) false else { if (event.action == KeyEvent.ACTION_DOWN) show(index + step); true }
        }
        // The first slide is shown and the timer started at construction, before the view is
        // attached or focused.
        show(0); autoAdvance()
    }

    private fun show(next: Int) {
        if (slides.isEmpty() || disposed) return
        // floorMod wraps in both directions: with 5 slides, 5 becomes 0 and -1 becomes 4.
        index = Math.floorMod(next, slides.size)
        val item = slides[index]
        title.text = HomeHeroContent.value(item, "name", "title")
        english.text = HomeHeroContent.value(item, "name_en", "title_en")
        meta.text = HomeHeroContent.metadata(item, null)
        // The rating line gets the IMDb prefix only when a rating exists. An empty rating clears
        // the line.
        rating.text = HomeHeroContent.rating(item, null).let { if (it.isEmpty()) "" else "IMDb ${RailCaption.fa(it)}" }
        // An empty artwork URL is passed to Glide as null rather than as an empty string.
        Glide.with(activity).load(HomeHeroContent.artwork(item).ifEmpty { null }).into(art)
        // Every shown slide requests its details, including slides reached by the timer.
        // showDetails can therefore receive details for a slide already left behind.
        onHero(item)
    }

    private fun autoAdvance() {
        advance?.cancel()
        // Runs only with two or more slides. The loop has no exit of its own: it ends only when
        // cancelled by focus, by a new autoAdvance call, by dispose, or when the lifecycle scope
        // ends.
        if (slides.size > 1 && !disposed) advance = activity.lifecycleScope.launch { while (true) { delay(8_000); show(index + 1) } }
    }

    /** Applied only while [item] is still the slide shown. */
    fun showDetails(item: JSONObject, details: JSONObject) {
        val current = slides.getOrNull(index) ?: return
        // The match compares HomeHeroContent.key values, not object identity.
        if (HomeHeroContent.key(current) != HomeHeroContent.key(item)) return
        // Only the meta and rating lines are refreshed. The title, the English name and the
        // artwork keep what show set.
        meta.text = HomeHeroContent.metadata(item, details)
        rating.text = HomeHeroContent.rating(item, details).let { if (it.isEmpty()) "" else "IMDb ${RailCaption.fa(it)}" }
    }

    /**
     * The owner calls this when the hero is discarded; without it the timer loop keeps running on
     * the activity's lifecycle scope.
     */
    fun dispose() { disposed = true; advance?.cancel() }
}
