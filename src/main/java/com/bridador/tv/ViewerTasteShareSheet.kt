/*
 * Shows a dialog with a QR code that opens the signed-in account's taste-share link on a phone,
 * plus a live countdown to the link's expiry. show() builds the layout and calls create().
 * create() posts to the API, encodes the returned link into a bitmap, then starts a ticking timer.
 * The request job, the timer job and the disposed flag are shared state. stop() sets the flag and
 * cancels both jobs, and each async step checks the flag or the account token before it touches
 * the views.
 */
package com.bridador.tv

import android.app.Dialog
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.ComponentActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

class ViewerTasteShareSheet(
    private val activity: ComponentActivity,
    private val scope: CoroutineScope,
    private val api: Api,
    private val session: AuthSession,
) {

    private val ui = TvUi(activity)
    private val dialog = Dialog(activity)

    /**
     * Both jobs are kept so that a refresh or a dismiss can cancel whatever is still running.
     */
    private var request: Job? = null
    private var timer: Job? = null
    /**
     * Set once by stop() and never cleared, so it stays true for the rest of this instance's life.
     */
    private var disposed = false

    private val qr = ImageView(activity).apply {
        tag = "taste-share-qr"
        setBackgroundColor(android.graphics.Color.WHITE)
        setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
    }

    /**
     * The polite live region makes screen readers announce status changes, including each
     * countdown tick.
     */
    private val status = ui.text("", 13f, ui.muted).apply {
        gravity = Gravity.CENTER
        accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    private val refresh = ui.action("دریافت QR جدید", "refresh", true) {
        create()
    }.apply {
        tag = "taste-share-refresh"
    }

    fun show() {
        val root = ui.column().apply {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            background = ui.shape(ui.ink, ui.border, 20)
            setPadding(ui.dp(24), ui.dp(20), ui.dp(24), ui.dp(20))
            gravity = Gravity.CENTER_HORIZONTAL
        }
        root.addView(
            ui.text("کارت سلیقه‌ام روی گوشی", 23f, bold = true),
            ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        root.addView(
            ui.text(
                "QR را اسکن کن؛ کارت را روی گوشی ببین، ذخیره کن یا به اشتراک بگذار.",
                12f,
                ui.muted,
            ).apply { gravity = Gravity.CENTER },
            ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = ui.dp(10)
            },
        )
        root.addView(
            qr,
            ui.lp(192, 192).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = ui.dp(14)
            },
        )
        root.addView(
            status,
            ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 44).apply {
                topMargin = ui.dp(8)
            },
        )
        root.addView(
            ui.text(
                "فقط خلاصهٔ سلیقهٔ این حساب در ۳۰ روز اخیر منتقل می‌شود. لینک ۱۰ دقیقه اعتبار دارد.",
                10f,
                ui.muted,
            ).apply { gravity = Gravity.CENTER },
            ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        root.addView(
            ui.row().apply {
                gravity = Gravity.CENTER
                addView(refresh, ui.lp(190, 40, 6))
                addView(
                    ui.action("بستن", "close") { dismiss() },
                    ui.lp(100, 40, 6),
                )
            },
            ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = ui.dp(12)
            },
        )
        dialog.setContentView(root)
        dialog.setOnDismissListener { stop() }
        dialog.show()
        dialog.window?.also { window ->
            window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            // Width is the smaller of 620dp and the screen width minus 64dp. For example, at
            // density 2 on a 1920px screen that is min(1240, 1792), so 1240px.
            window.setLayout(
                minOf(ui.dp(620), activity.resources.displayMetrics.widthPixels - ui.dp(64)),
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            window.setGravity(Gravity.CENTER)
        }
        create()
    }

    private fun create() {
        // Cancelling both jobs first means a refresh never leaves an old timer writing to the
        // status line over the new request.
        request?.cancel()
        timer?.cancel()
        qr.setImageDrawable(null)
        qr.visibility = View.INVISIBLE
        refresh.isEnabled = false
        status.text = "در حال آماده‌کردن کارت…"

        // The token is captured once. Later steps compare it with the current session to detect a
        // sign-out or an account switch.
        val token = session.current()?.token
        if (token == null) {
            status.text = "برای ساخت کارت وارد حساب شوید."
            return
        }
        request = scope.launch {
            try {
                val link = TasteShareLink.parse(
                    api.post("account/taste-share", JSONObject(), token),
                    api.base,
                )
                // This check stops a reply that arrives after cancellation from updating the
                // views. The token check below also drops a link made for an account that is no
                // longer signed in.
                ensureActive()
                if (disposed || session.current()?.token != token) return@launch
                // Encoding and pixel filling run on Dispatchers.Default instead of the scope's own
                // dispatcher.
                val bitmap = withContext(Dispatchers.Default) {
                    val matrix = QRCodeWriter().encode(link.uri, BarcodeFormat.QR_CODE, 512, 512)
                    Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).also { image ->
                        val pixels = IntArray(512 * 512)
                        for (index in pixels.indices) {
                            // Pixels fill in row-major order, so index 513 maps to column 1, row 1
                            // of the matrix.
                            pixels[index] = if (matrix[index % 512, index / 512]) BLACK else WHITE
                        }
                        image.setPixels(pixels, 0, 512, 0, 0, 512, 512)
                    }
                }
                ensureActive()
                qr.setImageBitmap(bitmap)
                qr.visibility = View.VISIBLE
                qr.contentDescription = "QR دریافت کارت سینمای من روی گوشی"
                refresh.isEnabled = true
                // elapsedRealtime is monotonic, so the deadline is unaffected if the wall clock
                // changes.
                val deadline = SystemClock.elapsedRealtime() + link.expiresIn * 1000L
                // Counts down to the link's expiry; closes the sheet if the signed-in account changes.
                timer = scope.launch {
                    while (!disposed) {
                        if (session.current()?.token != token) {
                            dismiss()
                            return@launch
                        }
                        // Remaining milliseconds round up to whole seconds. For example, 61500ms
                        // gives (61500+999)/1000 = 62, shown as 1 and 02, and any value from 1ms
                        // to 1000ms still shows 1 second.
                        val remaining = (deadline - SystemClock.elapsedRealtime())
                            .coerceAtLeast(0L)
                            .let { (it + 999L) / 1000L }
                        // Only a true zero clears the code and shows the expired text. The refresh
                        // button stays enabled so a new link can be requested.
                        if (remaining == 0L) {
                            qr.setImageDrawable(null)
                            qr.visibility = View.INVISIBLE
                            status.text = activity.getString(R.string.taste_share_expired)
                            return@launch
                        }
                        status.text = activity.getString(
                            R.string.taste_share_countdown,
                            ui.fa(remaining / 60),
                            ui.fa((remaining % 60).toString().padStart(2, '0')),
                        )
                        delay(1_000L)
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // After a dismiss, the failure text and the re-enabled button are skipped.
                if (!disposed) {
                    status.text = "کارت آماده نشد. دوباره تلاش کن."
                    refresh.isEnabled = true
                }
            }
        }
    }

    /**
     * A dismiss runs this twice, once from dismiss() and once from the dismiss listener. Repeating
     * it does no harm, because cancelling an already-cancelled job does nothing.
     */
    private fun stop() {
        disposed = true
        request?.cancel()
        timer?.cancel()
        qr.setImageDrawable(null)
    }

    fun dismiss() {
        stop()
        dialog.dismiss()
    }

    private companion object {
        /**
         * The ARGB literals exceed Int.MAX_VALUE as Long values, so toInt() keeps the same bits as
         * the opaque colour ints that setPixels expects.
         */
        const val BLACK = 0xFF000000.toInt()
        const val WHITE = 0xFFFFFFFF.toInt()
    }
}
