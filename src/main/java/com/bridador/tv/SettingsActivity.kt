/*
 * Builds a settings screen for a TV remote: quality, subtitle appearance, light/dark theme and a
 * privacy action, all inside a navigation shell. render() rebuilds the whole view tree each time.
 * Each button's click first stores its key in restoreFocus and then runs its section's callback.
 * After layout, a posted task looks that key up in the shared actions map and focuses the button.
 * The key is saved across configuration changes through onSaveInstanceState. The dialog this
 * screen opens is tracked in a field so that onDestroy can dismiss it.
 */
package com.bridador.tv

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity

/** Settings destination shown inside the navigation shell. */
class SettingsActivity : ComponentActivity() {
    /**
     * Both helpers are created on first access. settings is first read in onCreate, before
     * super.onCreate runs.
     */
    private val settings by lazy { UserSettings(this) }
    private val appearance by lazy { SubtitleAppearance(this) }
    /** Screen-owned appearance panel, dismissed when the screen is destroyed. */
    private var appearanceDialog: Dialog? = null
    /**
     * Key of the button to focus after the next render. The default is the key of the
     * quality-height-0 choice.
     */
    private var restoreFocus = "quality_0"

    /** Reports the settings screen to analytics. */
    override fun onResume() { super.onResume(); AppAnalytics.screen(this, "settings") }

    /** Draws the screen and restores its local focus owner. */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(if (settings.lightMode) R.style.AppTheme_Light else R.style.AppTheme)
        super.onCreate(savedInstanceState)
        // A saved key replaces the default only when the activity is being restored.
        restoreFocus = savedInstanceState?.getString("focus") ?: restoreFocus
        render()
    }

    /** Builds the quality, subtitle and app appearance sections plus the privacy action. */
    private fun render() {
        val ui = TvUi(this)
        val root =
            ui.column().apply { setPadding(ui.dp(40), ui.dp(18), ui.dp(40), ui.dp(18)) }
        root.addView(
            ui.row().apply {
                addView(
                    ui.text("تنظیمات", 26f, bold = true),
                    ui.lp(0, -2).apply { weight = 1f }
                )
                /** Closes this screen. */
                addView(
                    ui.action("بازگشت") { finish() }.apply { tag = "back" },
                    ui.lp(120, 42)
                )
            },
            ui.lp(-1, -2)
        )
        root.addView(
            ui.text(
                "انتخاب‌های شما روی همین دستگاه ذخیره می‌شوند",
                12f,
                color = ui.muted
            ),
            ui.lp(-1, -2).apply {
                topMargin = ui.dp(8)
                bottomMargin = ui.dp(14)
            }
        )
        // Maps choice keys and "privacy" to their buttons for focus restoration. Keys must be
        // unique across sections, because a repeated key overwrites the earlier button.
        val actions = mutableMapOf<String, Button>()

        // Keys take the form "quality_<height>". If the stored height is not in QUALITY_HEIGHTS,
        // no button is marked as selected.
        renderSection(
            ui, root, actions, this,
            "کیفیت پیش‌فرض پخش",
            "اگر کیفیت انتخاب‌شده موجود نباشد، پخش روی حالت خودکار قرار می‌گیرد.",
            UserSettings.QUALITY_HEIGHTS.map {
                "quality_$it" to
                    if (it == 0) "خودکار"
                    else "${ui.fa(it)}p"
            },
            "quality_${settings.qualityHeight}"
        ) {
            // For example, the key "quality_720" is stored as 720. Re-rendering then moves the
            // primary style onto the new choice.
            settings.qualityHeight = it.removePrefix("quality_").toInt()
            render()
        }
        renderSection(
            ui, root, actions, this,
            "ظاهر زیرنویس",
            "اندازه، رنگ متن و پس‌زمینه با تنظیمات داخل پلیر همگام‌اند.",
            listOf("subtitle" to "تنظیم ظاهر زیرنویس"),
            ""
        ) {
            // The empty selected key leaves the single button unstyled as a choice. Each click
            // opens a new panel.
            val dialog = appearance.dialog { }
            /** Restores focus to its opener after the screen-owned panel closes. */
            dialog.setOnDismissListener {
                appearanceDialog = null
                actions["subtitle"]?.requestFocus()
            }
            dialog.show()
            // Recorded only after show(). The dismiss listener clears it again, so the field holds
            // only a panel that is still open.
            appearanceDialog = dialog
        }

        renderSection(
            ui, root, actions, this,
            "ظاهر برنامه",
            "حالت پیش‌فرض برنامه تیره است.",
            listOf("dark" to "تیره", "light" to "روشن"),
            if (settings.lightMode) "light" else "dark"
        ) {
            val light = it == "light"
            // A recreate happens only on a real change, so picking the current theme does nothing.
            if (settings.lightMode != light) {
                settings.lightMode = light
                recreate()
            }
        }

        val privacy = ui.action(getString(R.string.privacy_title)) {
            // Keeps focus on this button if the screen is rebuilt or restored while the notice is
            // open.
            restoreFocus = "privacy"
            showPrivacyNotice(this)
        }.apply { tag = "privacy" }
        actions["privacy"] = privacy
        root.addView(privacy, ui.lp(-1, 48).apply { bottomMargin = ui.dp(12) })
        val scrollView =
            ScrollView(this).apply {
                isFillViewport = true
                isVerticalScrollBarEnabled = false
                addView(root)
            }
        /** Other destinations return to the existing main screen. */
        val settingsContent =
            TvNavigationShell(this, scrollView, "settings") { destination ->
                if (destination != "settings") {
                    // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward
                    // instead of stacking a new one. The requested destination travels in the
                    // "navigation" extra.
                    startActivity(
                        Intent(this, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("navigation", destination)
                    )
                    finish()
                }
            }
        // Forces the whole shell to render through a software layer.
        settingsContent.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        setContentView(settingsContent)
        /** Restores focus to the saved key, otherwise to the first button. */
        root.post { (actions[restoreFocus] ?: actions.values.firstOrNull())?.requestFocus() }
    }

    /** Renders one titled section of mutually exclusive choices. */
    private fun renderSection(
        ui: TvUi,
        parent: LinearLayout,
        actions: MutableMap<String, Button>,
        activity: SettingsActivity,
        title: String,
        detail: String,
        choices: List<Pair<String, String>>,
        selectedKey: String,
        select: (String) -> Unit
    ) {
        val section = ui.column().apply {
            background = ui.shape(ui.panel, ui.border, 14)
            setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12))
            addView(ui.text(title, 18f, bold = true))
            addView(
                ui.text(detail, 11f, color = ui.muted),
                ui.lp(-1, -2).apply { topMargin = ui.dp(7) }
            )
        }
        val row = ui.row()
        val buttons = mutableListOf<Pair<String, Button>>()
        // Each choice becomes an equal-weight button in one row. Only the button whose key equals
        // selectedKey is primary and selected.
        choices.forEach { (key, label) ->
            val button = ui.action(label, primary = key == selectedKey) {
                activity.restoreFocus = key
                select(key)
            }.apply {
                tag = key
                stateListAnimator = null
                isSelected = key == selectedKey
                // Spoken labels get a suffix only on the selected choice.
                contentDescription = label + if (isSelected) "، انتخاب شده" else ""
            }
            // Registered in the shared map so the post-render focus step can find this button by
            // key.
            actions[key] = button
            buttons += key to button
            row.addView(
                button,
                ui.lp(0, 40).apply {
                    weight = 1f
                    marginEnd = ui.dp(10)
                }
            )
        }
        /** Keeps horizontal focus from leaving the row at either end. */
        buttons.firstOrNull()?.second?.nextFocusRightId = buttons.first().second.id
        buttons.lastOrNull()?.second?.nextFocusLeftId = buttons.last().second.id
        section.addView(row, ui.lp(-1, -2).apply { topMargin = ui.dp(12) })
        parent.addView(section, ui.lp(-1, -2).apply { bottomMargin = ui.dp(12) })
    }

    /** Saves the local focus owner across configuration changes. */
    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the focused view's string tag, or the last clicked key if no focused view has one.
        // A tag like "back" has no entry in actions, so on restore the first button receives focus
        // instead.
        outState.putString(
            "focus",
            currentFocus?.tag as? String ?: restoreFocus
        )
        super.onSaveInstanceState(outState)
    }

    /** Dismisses an open appearance dialog. */
    override fun onDestroy() {
        // Closes a panel that is still open so it does not outlive the activity.
        appearanceDialog?.dismiss()
        super.onDestroy()
    }
}
