/*
 * Shows an offline banner only while OfflineNetwork.connected reports no connection, either as a
 * full row with the message and a close button or as a single wifi-off pill that expands again.
 * The collapsed flag is held in OfflineNoticeState, so the choice can outlast the view.
 * updateConnection sets visibility, and updatePresentation redraws sizes, padding, focusability
 * and background from the flag. Network observation runs only while attached to a window.
 */
package com.bridador.tv

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

internal class OfflineNotice(activity: Activity) : LinearLayout(activity) {
    private val ui = TvUi(activity)
    private val light = ui.palette.light
    private val noticeColor = if (light) 0xFF714500.toInt() else 0xFFFFD18A.toInt()
    /**
     * When the activity cannot own ViewModels, this plain instance is held by no ViewModelStore,
     * so the collapsed choice then lasts only as long as this view.
     */
    private val state = (activity as? ViewModelStoreOwner)
        ?.let { ViewModelProvider(it)[OfflineNoticeState::class.java] }
        ?: OfflineNoticeState()
    private val wifi: ImageButton
    private val message: TextView
    private val close: ImageButton
    /**
     * Set only while attached; calling it stops the observation started in onAttachedToWindow.
     */
    private var stopObserving: (() -> Unit)? = null

    init {
        wifi = ImageButton(activity).apply {
            tag = "offline-notice-icon"
            setImageDrawable(ui.icon("wifi-off", noticeColor, 18))
            scaleType = ImageView.ScaleType.CENTER
            background = null
            contentDescription = activity.getString(R.string.offline_browsing_expand)
            setOnClickListener { setCollapsed(collapsed = false) }
        }
        message = ui.text(activity.getString(R.string.offline_browsing_message), 11f, noticeColor)
            .apply { tag = "offline-notice-message"; setPadding(0, ui.dp(5), 0, ui.dp(5)) }
        close = ImageButton(activity).apply {
            tag = "offline-notice-close"
            setImageDrawable(ui.icon("close", noticeColor, 15))
            scaleType = ImageView.ScaleType.CENTER
            background = null
            setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16))
            contentDescription = activity.getString(R.string.offline_browsing_collapse)
            setOnClickListener { setCollapsed(collapsed = true) }
        }

        tag = "offline-notice"
        // Right-to-left direction puts the first child, the wifi icon, at the right edge and the
        // close button at the left.
        layoutDirection = LAYOUT_DIRECTION_RTL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = ui.dp(48)
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
        addView(wifi, ui.lp(36, 48))
        addView(message, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply { weight = 1f })
        addView(close, ui.lp(48, 48))
        // Both buttons have a null background, so focus is shown by swapping in an accent-bordered
        // rounded shape and clearing it on blur.
        listOf(wifi, close).forEach { button ->
            button.onFocusChangeListener = View.OnFocusChangeListener { _, focused ->
                button.background = if (focused) {
                    ui.shape(if (light) 0xFFFFE3B3.toInt() else 0xFF493219.toInt(), ui.accent, 10)
                } else {
                    null
                }
            }
        }
        // Must run after the children are added, because updatePresentation reads
        // wifi.layoutParams without a null check.
        updateConnection()
    }

    private fun updateConnection() {
        val offline = !OfflineNetwork.connected(context)
        // Coming back online clears the collapsed flag, so the next outage shows the full message
        // again.
        if (!offline) state.collapsed = false
        visibility = if (offline) VISIBLE else GONE
        updatePresentation()
    }

    private fun setCollapsed(collapsed: Boolean) {
        // Read before the change because the focused button may become hidden or unfocusable;
        // focus then moves to the button that stays usable, close when expanding and the wifi icon
        // when collapsing.
        val hadFocus = hasFocus()
        state.collapsed = collapsed
        updatePresentation()
        if (hadFocus) (if (collapsed) wifi else close).requestFocus()
    }

    private fun updatePresentation() {
        val collapsed = state.collapsed
        message.visibility = if (collapsed) GONE else VISIBLE
        close.visibility = if (collapsed) GONE else VISIBLE
        // While expanded, the icon is decoration only; it takes clicks, focus and accessibility
        // only in the collapsed pill.
        wifi.isClickable = collapsed
        wifi.isFocusable = collapsed
        wifi.importantForAccessibility = if (collapsed) {
            View.IMPORTANT_FOR_ACCESSIBILITY_YES
        } else {
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        wifi.setPadding(ui.dp(if (collapsed) 15 else 9), ui.dp(15), ui.dp(if (collapsed) 15 else 9), ui.dp(15))
        wifi.layoutParams = wifi.layoutParams.apply { width = ui.dp(if (collapsed) 48 else 36) }
        // Layout params are absent until the notice has been added to a parent.
        layoutParams?.let { params ->
            params.width = if (collapsed) ui.dp(48) else ViewGroup.LayoutParams.MATCH_PARENT
            (params as? LayoutParams)?.gravity = Gravity.START
            layoutParams = params
        }
        background = GradientDrawable().apply {
            setColor(if (light) 0xFFFFF3DC.toInt() else 0xFF302416.toInt())
            cornerRadius = ui.dp(if (collapsed) 24 else 10).toFloat()
            setStroke(ui.dp(1), if (light) 0xFFE5C38A.toInt() else 0xFF72512C.toInt())
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        stopObserving = OfflineNetwork.observe(context) { updateConnection() }
        // Refreshes once on attach so a connection change while detached is not missed.
        updateConnection()
    }

    override fun onDetachedFromWindow() {
        stopObserving?.invoke()
        stopObserving = null
        super.onDetachedFromWindow()
    }
}
