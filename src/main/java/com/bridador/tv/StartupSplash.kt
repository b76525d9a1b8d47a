/*
 * Builds a full-screen view with a centred icon above a logo on a background drawable. When system
 * animations are on, it also builds a looping scale animation for the icon. The animator is made
 * once in init, started on every attach, and cancelled and dropped on detach unless
 * movingBetweenParents is set. The next attach clears that flag again, so it covers exactly one
 * move.
 */
package com.bridador.tv

import android.animation.ValueAnimator
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

/** The brand screen shown at start-up and behind a mandatory update; its icon pulses while motion is on. */
class StartupSplash(context: Context) : FrameLayout(context) {
    /** Uptime when the splash appeared. */
    val startedAt: Long = SystemClock.uptimeMillis()
    /** Set while the splash is moved onto another parent, so the move does not tear it down. */
    var movingBetweenParents = false
    private val icon = ImageView(context).apply { setImageResource(R.drawable.bridador_icon) }
    private var pulse: ValueAnimator? = null

    init {
        setBackgroundResource(R.drawable.startup_background)
        // Sizes are given in dp and turned into pixels; at density 2, the 72 dp icon is 144 px.
        val density = resources.displayMetrics.density
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
        column.addView(icon, LinearLayout.LayoutParams((72 * density).toInt(), (72 * density).toInt()))
        column.addView(ImageView(context).apply { setImageResource(R.drawable.bridador_logo); contentDescription = "نمایش" },
            LinearLayout.LayoutParams((200 * density).toInt(), (60 * density).toInt()).apply { topMargin = (20 * density).toInt() })
        addView(column, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Scales the icon from 1 to 1.08 and back, 900 ms each way, forever.
        if (motionEnabled(context)) pulse = ValueAnimator.ofFloat(1f, 1.08f).apply {
            duration = 900; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE
            addUpdateListener { icon.scaleX = it.animatedValue as Float; icon.scaleY = it.animatedValue as Float }
        }
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); movingBetweenParents = false; pulse?.start() }

    /**
     * Once dispose has run, pulse is null, so a later attach cannot restart the animation.
     */
    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); if (!movingBetweenParents) dispose() }

    /**
     * Can be called more than once; after the first call it does nothing.
     */
    fun dispose() { pulse?.cancel(); pulse = null }

    companion object {
        /** False when the system's animations are switched off. */
        fun motionEnabled(context: Context) =
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f
    }
}
