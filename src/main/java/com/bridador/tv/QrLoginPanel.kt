/*
 * Builds a two-pane TV sign-in screen: one side has the steps and a button for phone-number login,
 * the other holds the QR image, link, expiry timer, status line and refresh button. view()
 * assembles the layout and calls start(). start() resets the code pane and launches pollLoop in
 * the supplied scope. countdown() ticks the timer until the deadline passes, then calls expired()
 * and cancels polling. dispose() sets a flag that start, countdown and the deferred focus request
 * all check, so nothing restarts or touches the views after teardown.
 */
package com.bridador.tv

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class QrLoginPanel(
    internal val activity: ComponentActivity,
    internal val scope: CoroutineScope,
    internal val api: Api?,
    internal val session: AuthSession?,
    internal val onDone: () -> Unit,
    private val manual: () -> Unit,
    internal val preview: Boolean = false
) {
    private val lounge = AccountLoungeUi(activity)
    internal val ui = lounge.ui
    /**
     * INVISIBLE rather than GONE keeps the 214×214 slot reserved, so the pane does not shift while
     * a code is loading or after it expires.
     */
    internal val qr = ImageView(activity).apply { contentDescription = "کد QR ورود با گوشی"; scaleType = ImageView.ScaleType.FIT_CENTER; setBackgroundColor(Color.WHITE); visibility = View.INVISIBLE }
    internal val link = ui.text("", 10f, lounge.copper).apply { gravity = Gravity.CENTER; textDirection = View.TEXT_DIRECTION_LTR }
    internal val status = ui.text("در حال دریافت کد اتصال…", 11f, lounge.muted).apply { gravity = Gravity.CENTER; accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
    internal val timer = ui.text("", 10f, lounge.muted).apply { gravity = Gravity.CENTER }
    internal val refresh = lounge.button("دریافت QR جدید") { start() }
    internal var polling: Job? = null
    internal var countdown: Job? = null
    internal var disposed = false

    fun view(): LinearLayout {
        val root = ui.row()
        root.background = lounge.panel()
        root.gravity = Gravity.CENTER_VERTICAL
        val codePane = ui.column().apply { gravity = Gravity.CENTER_HORIZONTAL; setPadding(ui.dp(22), ui.dp(18), ui.dp(22), ui.dp(18)) }
        codePane.addView(qr, ui.lp(214, 214))
        codePane.addView(link, ui.lp(-1, 38).apply { topMargin = ui.dp(10) })
        codePane.addView(timer, ui.lp(-1, 22))
        codePane.addView(status, ui.lp(-1, 40))
        codePane.addView(refresh, ui.lp(-1, 36).apply { topMargin = ui.dp(4) })
        val guide = ui.column().apply { gravity = Gravity.CENTER_VERTICAL; setPadding(ui.dp(32), ui.dp(24), ui.dp(32), ui.dp(24)) }
        val logo = ImageView(activity).apply { setImageResource(TvBrand.wordmark(activity)); scaleType = ImageView.ScaleType.FIT_START; contentDescription = "نمایش" }
        guide.addView(logo, ui.lp(128, 40))
        guide.addView(ui.text("با گوشی وارد شوید", 27f, lounge.ivory, true), ui.lp(-1, -2).apply { topMargin = ui.dp(22) })
        guide.addView(ui.text("۱. دوربین گوشی را روی QR بگیرید.\n۲. در گوشی وارد حساب نمایش شوید.\n۳. اتصال تلویزیون را تأیید کنید.", 13f, lounge.muted).apply { setLineSpacing(ui.dp(9).toFloat(), 1f) }, ui.lp(-1, -2).apply { topMargin = ui.dp(16) })
        val short = ui.text("یا آدرس کنار QR را در مرورگر گوشی باز کنید. پس از تأیید، تلویزیون خودکار وارد حساب می\u200Cشود.", 11f, lounge.muted).apply { setLineSpacing(ui.dp(4).toFloat(), 1f) }
        guide.addView(short, ui.lp(-1, -2).apply { topMargin = ui.dp(14) })
        val manualButton = lounge.button("ورود با شماره موبایل", "account", manual)
        // Links the two buttons for D-pad left/right navigation between the panes.
        guide.addView(manualButton, ui.lp(-1, 42).apply { topMargin = ui.dp(22) }); manualButton.nextFocusLeftId = refresh.id; refresh.nextFocusRightId = manualButton.id
        // Posting defers the focus request until the view is attached; the flag skips it if the
        // panel was disposed first.
        manualButton.post { if (!disposed) manualButton.requestFocus() }
        root.addView(guide, ui.lp(0, -1).apply { weight = 1.3f })
        root.addView(codePane, ui.lp(0, -1).apply { weight = 1f })
        start(); return root
    }
    fun dispose() { disposed = true; polling?.cancel(); countdown?.cancel(); qr.setImageDrawable(null) }

    private fun start() {
        if (disposed) return
        // Cancelling both jobs before relaunching ensures only one poll and one countdown run when
        // refresh is pressed repeatedly.
        polling?.cancel(); countdown?.cancel(); qr.visibility = View.INVISIBLE; link.text = ""; timer.text = ""
        status.text = "در حال دریافت کد اتصال…"; refresh.text = "در حال دریافت…"
        polling = scope.launch { pollLoop(this@QrLoginPanel) }
    }

    /**
     * Polls every 250 ms so the shown second changes promptly. For example, 61,500 ms left gives
     * (61500+999)/1000 = 62 seconds, shown as 1:02, and 1 ms left still shows 0:01. Only an exact
     * 0 ends the loop.
     */
    internal suspend fun countdown(deadline: Long) {
        // Remaining seconds, rounded up
        while (!disposed) { val seconds = (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L).let { (it + 999) / 1000 }
            timer.text = "اعتبار کد: " + ui.fa(seconds / 60) + ":" + ui.fa((seconds % 60).toString().padStart(2, '0'))
            if (seconds == 0L) { expired(); polling?.cancel(); break }; delay(250)
        }
    }

    internal fun expired() {
        // Clearing the drawable as well as hiding it releases the QR bitmap, and the old code
        // cannot be scanned.
        countdown?.cancel(); qr.visibility = View.INVISIBLE; qr.setImageDrawable(null)
        timer.text = "کد منقضی شد"; status.text = "برای ادامه QR جدید دریافت کنید."
        refresh.text = "دریافت QR جدید"
    }

    /**
     * Encodes the URI into a 640×640 module matrix with a 4-module quiet zone. Pixels are filled
     * row by row: index i maps to x = i % width and y = i / width, so with width 640, index 641 is
     * (1,1).
     */
    internal fun bitmap(uri: String): Bitmap = QRCodeWriter().encode(uri, BarcodeFormat.QR_CODE, 640, 640, mapOf(EncodeHintType.MARGIN to 4)).let { matrix ->
        Bitmap.createBitmap(IntArray(matrix.width * matrix.height) { if (matrix.get(it % matrix.width, it / matrix.width)) Color.BLACK else Color.WHITE }, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
