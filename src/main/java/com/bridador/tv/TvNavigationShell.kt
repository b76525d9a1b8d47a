/*
 * Lays out a scrollable column of icon buttons, one per ENTRIES key, at the start of a
 * right-to-left row, with the given content view filling the rest of the width. A global focus
 * listener remembers the last focused view inside the content, and returnToContent uses that
 * memory to move focus from the rail back into the page. Clicks only report keys through
 * onNavigate; the shell itself never swaps the content view.
 */
package com.bridador.tv

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * A page beside the side rail (on the start side, 64 dp wide). Each rail entry hands its key to
 * [onNavigate], the selected one included; the entry whose key is [selected] is highlighted.
 */
class TvNavigationShell(
    activity: Activity,
    private val content: View,
    selected: String,
    private val onNavigate: (String) -> Unit,
) : FrameLayout(activity) {
    private val ui = TvUi(activity)
    private val rail = ui.column()
    private var lastContentFocus: View? = null

    init {
        // With right-to-left layout, the start side is the right, so the rail sits on the right
        // edge.
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        setBackgroundColor(ui.palette.surface(ui.ink))
        val row = LinearLayout(activity)
        val scroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false; isFillViewport = true }
        rail.setPadding(ui.dp(8), ui.dp(16), ui.dp(8), ui.dp(16))
        for ((key, icon, label) in ENTRIES) {
            val on = key == selected
            rail.addView(ImageButton(activity).apply {
                tag = "nav-$key"; contentDescription = label; isSelected = on; isFocusable = true
                // The selected entry draws its icon in opaque white, while the others use the
                // muted colour, at size 22.
                setImageDrawable(ui.icon(icon, if (on) 0xFFFFFFFF.toInt() else ui.muted, 22))
                background = ui.shape(if (on) ui.accent else 0x00000000, if (on) ui.accent else 0x00000000, 12)
                // The selected entry keeps its accent fill whether focused or not; an unselected
                // entry gets the panel fill only while focused, and any focused entry gets a
                // foreground border.
                setOnFocusChangeListener { _, focus -> background = ui.shape(if (on) ui.accent else if (focus) ui.panel else 0x00000000, if (focus) ui.foreground else if (on) ui.accent else 0x00000000, 12) }
                setOnClickListener { onNavigate(key) }
            }, ui.lp(48, 48).apply { bottomMargin = ui.dp(6) })
        }
        scroll.addView(rail)
        row.addView(scroll, LinearLayout.LayoutParams(ui.dp(64), ViewGroup.LayoutParams.MATCH_PARENT))
        row.addView(content, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Focus moving onto the rail is not recorded, so lastContentFocus keeps the page view that
        // was left most recently.
        viewTreeObserver.addOnGlobalFocusChangeListener { _, now -> if (now != null && isInContent(now)) lastContentFocus = now }
    }

    /**
     * Walks up the parent chain, so the content view itself counts as inside it.
     */
    private fun isInContent(view: View): Boolean {
        var v: View? = view
        while (v != null) { if (v === content) return true; v = v.parent as? View }
        return false
    }

    /** BACK from the rail: focus goes back into the page, to the view left last if it is still there. */
    fun returnToContent(): Boolean {
        // Returns false when nothing is focused or focus is already in the page, leaving BACK to
        // the caller.
        val focused = findFocus() ?: return false
        if (isInContent(focused)) return false
        // The remembered view is skipped if it was detached, hidden or moved out of the content
        // since it was recorded.
        val target = lastContentFocus?.takeIf { it.isAttachedToWindow && it.isShown && isInContent(it) }
            ?: content.focusSearch(View.FOCUS_FORWARD)?.takeIf { isInContent(it) }
        // If no candidate is found or its request fails, focus is asked of the content view
        // itself.
        return target?.requestFocus() ?: content.requestFocus()
    }

    private companion object {
        /**
         * Each triple holds a key, an icon name and a label; the key and the icon name differ for
         * some entries, such as discover and star.
         */
        val ENTRIES = listOf(
            Triple("home", "home", "خانه"), Triple("search", "search", "جستجو"), Triple("movies", "movies", "فیلم‌ها"),
            Triple("series", "series", "سریال‌ها"), Triple("kids", "kids", "کودک"), Triple("discover", "star", "کشف"),
            Triple("categories", "grid", "دسته‌بندی‌ها"), Triple("collections", "image", "مجموعه‌ها"),
            Triple("artists", "people", "هنرمندان"), Triple("magazine", "magazine", "مجله"),
            Triple("user-lists", "lists", "لیست‌ها"), Triple("saved", "bookmark", "ذخیره‌شده‌ها"),
            Triple("history", "clock", "تاریخچه"), Triple("downloads", "download", "دانلودها"),
            Triple("account", "account", "حساب کاربری"), Triple("settings", "settings", "تنظیمات"),
        )
    }
}
