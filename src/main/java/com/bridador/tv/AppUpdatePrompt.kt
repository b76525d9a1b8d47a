/*
 * Shows a right-to-left, full-screen update dialog, downloads the offered package, and passes it
 * to Android's installer, with a fallback to the system installer screen. show() must run first,
 * because it creates the views that every later method updates. Pressing the primary button calls
 * begin(), which may first send the user to the unknown-sources settings. The host has to forward
 * its resume to onHostResume() so the flow can continue. A lifecycle-bound coroutine downloads and
 * installs the package, and a receiver registered just before install reacts to installer status
 * broadcasts. Mandatory offers block back and cancel and drop the "later" button.
 */
package com.bridador.tv

import com.bridador.tv.MagazinePage.Companion.MATCH
import com.bridador.tv.MagazinePage.Companion.WRAP
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Update dialog that shows download progress, hands the package to Android's
 * installer, and supports both optional and mandatory updates.
 */
internal class AppUpdatePrompt(
    private val activity: ComponentActivity,
    private val offer: UpdateOffer,
    private val onLater: () -> Unit,
    private val onInstalled: () -> Unit,
) : UpdatePrompt {
    private val ui = TvUi(activity)
    private val dialog = Dialog(activity)
    /**
     * The running download and install coroutine. begin() will not start a second one while this
     * is active, and dismissal cancels it.
     */
    private var job: Job? = null
    /**
     * Registered only once the download finishes and cleared by unregister(), so at most one
     * status receiver exists at a time.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * Set once a download succeeds. openInstaller() refuses to run unless this file still exists.
     */
    private var apkFile: File? = null
    /**
     * Set when begin() sends the user to settings. onHostResume() consumes it exactly once, so
     * ordinary resumes do nothing.
     */
    private var waitingForPermission = false
    /**
     * Records whether the installer has asked for user confirmation. A later failure then shows an
     * error instead of opening the system installer again.
     */
    private var sawInstallerUi = false
    /**
     * These views are assigned inside show(). Calling any updater before show() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var progressLabel: TextView
    private lateinit var primary: Button
    private lateinit var statusBox: LinearLayout

    /**
     * Builds a card whose row holds a content column and a 210dp brand column, then sets up the
     * dialog's cancel, key, dismiss and focus behaviour before showing it.
     */
    override fun show() {
        val root = FrameLayout(activity).apply {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            background = ui.gradient(0xf508090d.toInt(), 0xee10121c.toInt(), 0)
            setPadding(ui.dp(32), ui.dp(24), ui.dp(32), ui.dp(24))
        }
        val card = ui.row().apply {
            background = ui.shape(ui.panel, 0xff35323b.toInt(), 24)
            elevation = ui.dp(24).toFloat()
            clipToOutline = true
            gravity = Gravity.CENTER_VERTICAL
        }

        val content = ui.column().apply {
            setPadding(ui.dp(30), ui.dp(26), ui.dp(30), ui.dp(26))
            addView(
                ui.text(
                    if (offer.mandatory) "بروزرسانی ضروری" else "بروزرسانی نمایش",
                    11f,
                    ui.accent,
                    true,
                ),
            )
            addView(
                ui.text(
                    if (offer.mandatory) "آمادهٔ ادامهٔ تماشا شوید" else "نمایش، تازه‌تر از همیشه",
                    25f,
                    bold = true,
                ),
                ui.lp(MATCH, WRAP).apply { topMargin = ui.dp(12) },
            )
            addView(
                ui.text(
                    if (offer.mandatory) {
                        "برای ادامهٔ تماشا، نسخهٔ جدید را نصب کنید."
                    } else {
                        "نسخهٔ جدید آماده است؛ همین‌جا بروزرسانی کنید."
                    },
                    12f,
                    ui.muted,
                ).apply { setLineSpacing(ui.dp(3).toFloat(), 1f) },
                ui.lp(MATCH, WRAP).apply { topMargin = ui.dp(10) },
            )

            if (offer.notes.isNotBlank()) {
                addView(
                    ui.column().apply {
                        background = ui.shape(0xff1c1e28.toInt(), 0xff292b36.toInt(), 12)
                        setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12))
                        addView(ui.text("در این نسخه", 11f, bold = true))
                        val notes = ui.text(offer.notes, 12f, 0xffbabcc8.toInt()).apply {
                            setLineSpacing(ui.dp(4).toFloat(), 1f)
                        }
                        addView(
                            ScrollView(activity).apply {
                                isFillViewport = false
                                addView(notes)
                                // Focusable so a D-pad can move onto the notes and scroll them.
                                isFocusable = true
                            },
                            ui.lp(MATCH, WRAP).apply { topMargin = ui.dp(7) },
                        )
                        // Child 1 is the ScrollView, because the heading text is child 0. Fixing
                        // its height at 58dp makes long notes scroll inside the box. This only
                        // works after the ScrollView has been added.
                        getChildAt(1).layoutParams.height = ui.dp(58)
                    },
                    ui.lp(MATCH, WRAP).apply { topMargin = ui.dp(18) },
                )
            }

            statusBox = ui.column()
            status = ui.text(
                if (offer.mandatory) {
                    "پس از نصب، به نمایش برمی‌گردید."
                } else {
                    "زمان نصب را شما انتخاب می‌کنید."
                },
                11f,
                ui.muted,
            ).apply {
                setLineSpacing(ui.dp(3).toFloat(), 1f)
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            statusBox.addView(status, ui.lp(MATCH, WRAP))

            // The label and the bar stay hidden until renderDownload() first runs.
            progressLabel = ui.text("", 11f, ui.accent, true).apply { visibility = View.GONE }
            statusBox.addView(progressLabel, ui.lp(MATCH, WRAP).apply { topMargin = ui.dp(8) })
            progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
                progressTintList = ColorStateList.valueOf(ui.accent)
                progressBackgroundTintList = ColorStateList.valueOf(ui.border)
                indeterminateTintList = ColorStateList.valueOf(ui.accent)
                visibility = View.GONE
            }
            statusBox.addView(progress, ui.lp(MATCH, 5).apply { topMargin = ui.dp(7) })
            addView(statusBox, ui.lp(MATCH, WRAP).apply { topMargin = ui.dp(16) })

            val actions = ui.row()
            // The same button later acts as retry and "install again". Each of those labels still
            // triggers begin().
            primary = ui.action("دانلود و نصب", primary = true) { begin() }.apply {
                textSize = 13f
            }
            actions.addView(primary, ui.lp(178, 46).apply { setMarginEnd(ui.dp(12)) })
            // Mandatory offers get no way to postpone.
            if (!offer.mandatory) {
                actions.addView(
                    ui.action("فعلاً نه") {
                        onLater()
                        dialog.dismiss()
                    },
                    ui.lp(100, 46),
                )
            }
            addView(actions, ui.lp(MATCH, WRAP).apply { topMargin = ui.dp(20) })
        }
        card.addView(content, ui.lp(446, WRAP))

        val brand = ui.column().apply {
            gravity = Gravity.CENTER
            background = ui.gradient(0xff382723.toInt(), 0xff191a25.toInt(), 0)
            setPadding(ui.dp(18), ui.dp(20), ui.dp(18), ui.dp(20))
            addView(
                ImageView(activity).apply {
                    setImageResource(TvBrand.wordmark(activity))
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                ui.lp(104, 32),
            )
            addView(UpdateArtwork(activity), ui.lp(168, 166).apply { topMargin = ui.dp(14) })
            addView(
                ui.text("نسخهٔ جدید", 11f, ui.muted).apply { gravity = Gravity.CENTER },
                ui.lp(MATCH, WRAP),
            )
            // Falls back to the version code when the version name is blank.
            addView(
                ui.text(offer.versionName.ifBlank { ui.fa(offer.versionCode) }, 25f, bold = true).apply {
                    gravity = Gravity.CENTER
                    textDirection = View.TEXT_DIRECTION_LTR
                },
                ui.lp(MATCH, WRAP).apply { topMargin = ui.dp(6) },
            )
            // A size of zero or less hides the size line completely.
            if (offer.size > 0) {
                // Bytes to MiB with one decimal, for example 15,728,640 / 1,048,576 = 15.0.
                // Locale.US keeps the decimal point fixed whatever the device locale is.
                val mb = String.format(Locale.US, "%.1f", offer.size / 1_048_576.0)
                addView(
                    ui.text("${ui.fa(mb)} مگابایت", 11f, ui.muted).apply { gravity = Gravity.CENTER },
                    ui.lp(MATCH, WRAP).apply { topMargin = ui.dp(10) },
                )
            }
        }
        card.addView(brand, ui.lp(210, MATCH))
        root.addView(card, FrameLayout.LayoutParams(ui.dp(656), WRAP, Gravity.CENTER))

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        // Mandatory dialogs cannot be cancelled. Optional ones can be cancelled with back, but a
        // touch outside never cancels them.
        dialog.setCancelable(!offer.mandatory)
        dialog.setCanceledOnTouchOutside(false)
        // Returning true consumes the event. Mandatory dialogs therefore swallow BACK on release,
        // while optional ones let it reach the default cancel handling.
        dialog.setOnKeyListener { _, keyCode, event ->
            offer.mandatory && keyCode == KeyEvent.KEYCODE_BACK &&
                event.action == KeyEvent.ACTION_UP
        }
        // Cancelling an optional dialog reports "later". The "later" button calls onLater itself
        // and then dismisses, and dismiss() does not fire this listener, so onLater runs once
        // either way.
        dialog.setOnCancelListener { if (!offer.mandatory) onLater() }
        // Every way of closing the dialog stops the work and drops the receiver.
        dialog.setOnDismissListener {
            job?.cancel()
            unregister()
        }
        dialog.setOnShowListener { primary.requestFocus() }
        dialog.show()
        // The window is stretched to the whole screen with a transparent background, so the root
        // gradient covers the display and the 656dp card sits centred on it.
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.72f)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setLayout(MATCH, MATCH)
        }
    }

    /**
     * Starts at -1 so that the first render of 0 is not skipped.
     */
    private var lastPercent = -1

    /**
     * Called on the UI thread, including from the download callback. It locks the primary button
     * for the length of the download.
     */
    internal fun renderDownload(percent: Int) {
        // Only touch the views when the whole-number progress changes.
        if (percent == lastPercent) return
        lastPercent = percent
        primary.isEnabled = false
        primary.alpha = 0.55f
        primary.text = "در حال دانلود…"
        status.text = "در حال دریافت نسخهٔ جدید؛ کمی صبر کنید."
        status.setTextColor(ui.muted)
        progress.visibility = View.VISIBLE
        progress.isIndeterminate = false
        progress.progress = percent
        progressLabel.visibility = View.VISIBLE
        progressLabel.text = "${ui.fa(percent)}٪ دریافت شد"
    }

    /**
     * Turns the primary button back into a retry that runs begin() again, and hides the progress
     * views.
     */
    private fun showError(message: String) {
        primary.isEnabled = true
        primary.alpha = 1f
        primary.text = "تلاش دوباره"
        status.text = message
        status.setTextColor(0xffffac91.toInt())
        progress.visibility = View.GONE
        progressLabel.visibility = View.GONE
        primary.requestFocus()
    }

    /**
     * Only acts after begin() has sent the user to settings. If permission is still missing, the
     * primary button stays usable so the user can try again.
     */
    override fun onHostResume() {
        if (!waitingForPermission) return
        waitingForPermission = false
        if (canInstall()) begin() else {
            status.text = "اجازهٔ نصب داده نشد. برای به‌روزرسانی، نصب از این برنامه را فعال کنید."
        }
    }

    /**
     * Same cleanup as the dismiss listener. Repeating it is harmless because unregister() nulls
     * the receiver and swallows unregister errors.
     */
    override fun dismiss() {
        job?.cancel()
        unregister()
        if (dialog.isShowing) dialog.dismiss()
    }

    private fun begin() {
        // On Android O and later the app needs install permission. If the settings screen cannot
        // be opened, the flag is cleared and the download goes ahead anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !canInstall()) {
            waitingForPermission = true
            try {
                val settings = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                )
                activity.startActivity(settings)
                status.text = "یک‌بار اجازهٔ نصب را به نمایش بدهید، بعد برگردید."
                return
            } catch (_: Exception) {
                waitingForPermission = false
            }
        }
        val current = job
        // Ignores repeat presses while a download is already running.
        if (current?.isActive == true) return

        // Without this reset, a retry after an attempt that stopped at 0% would hit the early
        // return in renderDownload(), and the retry button would stay enabled.
        lastPercent = -1
        renderDownload(0)
        // lifecycleScope cancels this job when the activity is destroyed. Progress is posted
        // through runOnUiThread because the callback may run on another thread.
        job = activity.lifecycleScope.launch {
            try {
                val apk = ApkUpdate.download(File(activity.cacheDir, "updates"), offer) { percent ->
                    activity.runOnUiThread { renderDownload(percent) }
                }
                apkFile = apk
                // The receiver is registered before install starts so no status broadcast arrives
                // unheard.
                withContext(Dispatchers.Main) {
                    status.text = "دانلود کامل شد؛ در حال آماده‌کردن نصب…"
                    progress.isIndeterminate = true
                    primary.text = "در حال نصب…"
                    register()
                }
                // Cancellation is rethrown so it is not treated as an install failure. Any other
                // install exception falls back to the system installer screen.
                try {
                    withContext(Dispatchers.IO) { ApkUpdate.install(activity, apk) }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    // Fall back to the system installer screen.
                    withContext(Dispatchers.Main) { openInstaller() }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                activity.runOnUiThread {
                    AppDiagnostics.error(activity, "AppUpdate", "Update failed", error)
                    showError("بروزرسانی انجام نشد. لطفاً دوباره تلاش کنید.")
                }
            }
        }
    }

    /**
     * Below Android O there is no per-app install permission, so this is always true there.
     */
    private fun canInstall() = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
        activity.packageManager.canRequestPackageInstalls()

    /**
     * Removes any earlier receiver first so retries do not stack them, and resets sawInstallerUi
     * for the new attempt. RECEIVER_NOT_EXPORTED keeps other apps from sending this action.
     */
    private fun register() {
        unregister()
        sawInstallerUi = false
        val installed = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast with no status is treated as a failure.
                when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                    PackageInstaller.STATUS_SUCCESS -> finishInstalled()
                    // The installer needs confirmation, so the confirmation intent it supplies is
                    // launched. NEW_TASK is required because the receiver's context is not
                    // necessarily an activity. A missing or unlaunchable intent falls back to the
                    // system installer screen.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        sawInstallerUi = true
                        val confirm = confirmation(intent)
                        if (confirm == null) {
                            openInstaller()
                            return
                        }
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            context.startActivity(confirm)
                        } catch (_: Exception) { openInstaller() }
                    }
                    else -> {
                        // A failure before any confirmation screen retries through the system
                        // installer. A failure after one is shown as an error.
                        if (!sawInstallerUi) openInstaller()
                        else showError("نصب انجام نشد. دوباره تلاش کنید.")
                    }
                }
            }
        }
        ContextCompat.registerReceiver(
            activity,
            installed,
            IntentFilter("com.bridador.tv.action.INSTALL_STATUS"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        receiver = installed
    }

    /**
     * On Tiramisu and later, uses the typed getter. On older versions, uses the deprecated one
     * with a safe cast. Returns null when the intent is absent.
     */
    private fun confirmation(intent: Intent): Intent? {
        return (@Suppress("DEPRECATION") if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else intent.getParcelableExtra(Intent.EXTRA_INTENT) as? Intent)
    }

    /**
     * Needs the downloaded file to still exist. On success, the primary button becomes "install
     * again", which restarts the flow through begin().
     */
    private fun openInstaller() {
        val apk = apkFile
        if (apk?.exists() != true) {
            showError("فایل نصب در دسترس نیست.")
            return
        }
        try {
            ApkUpdate.view(activity, apk)
            primary.isEnabled = true
            primary.alpha = 1f
            primary.text = "نصب دوباره"
            progress.visibility = View.GONE
            status.text = "نصب را روی صفحهٔ سیستم تأیید کنید."
        } catch (_: Exception) {
            showError("نصب‌کنندهٔ سیستم باز نشد.")
        }
    }

    /**
     * Stops the job and the receiver before reporting success, then closes the dialog. The dismiss
     * listener repeats the cleanup without effect.
     */
    private fun finishInstalled() {
        job?.cancel()
        unregister()
        onInstalled()
        if (dialog.isShowing) dialog.dismiss()
    }

    private fun unregister() {
        // runCatching absorbs the error thrown when the receiver is already unregistered.
        receiver?.let { runCatching { activity.unregisterReceiver(it) } }
        receiver = null
    }
}
