/*
 * Runs a TV sign-in screen that moves between QR sign-in, phone entry, one-time code entry,
 * password entry, a signed-in account view and a preview success view. State lives in the step,
 * phone, code and notice fields. Each handler updates that state and calls render, which clears
 * the root and builds the layout for the current step. It then wires D-pad focus between the form
 * and an on-screen keypad and restarts the resend countdown. Requests go through launch, which
 * sets busy, dims controls and starts a job on the supplied scope. show must run first, and
 * dispose cancels pending work and restores the window's soft-input mode.
 */
package com.bridador.tv

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.IOException

/**
 * Owns one sign-in screen for its activity. If api is null, the network branches raise an error,
 * and if session is null no account is saved. preview replaces requests with fixed delays and
 * outcomes chosen by previewState. playbackTitle adds a banner naming the title being opened.
 */
internal class LoginPage(
    private val activity: ComponentActivity,
    private val scope: CoroutineScope,
    internal val api: Api?,
    internal val session: AuthSession?,
    internal val onDone: () -> Unit,
    private val preview: Boolean = false,
    private val previewState: String = "phone",
    private val playbackTitle: String? = null,
) {
    /**
     * Screens the page can show. Success is reached only in preview mode after the fixed test
     * code, while Account is chosen when a session already holds an account.
     */
    internal enum class Step { Qr, Phone, Code, Password, Account, Success }

    private val lounge = AccountLoungeUi(activity)
    private val ui = lounge.ui
    private val root = LoginPageRootView(this, activity)
    /**
     * Captured at construction so dispose can restore whatever mode the activity had before show
     * overrode it.
     */
    private val previousSoftInputMode = activity.window.attributes.softInputMode
    /**
     * Branches are checked in order. Outside preview, an existing account wins. In preview, the
     * code-like states open Code, password opens Password, and qr falls through to Qr. Any other
     * preview value, such as network, opens Phone. Outside preview with no account the page starts
     * on Qr.
     */
    internal var step = when {
        !preview && session?.current() != null -> Step.Account
        preview && previewState in listOf("code", "wrong", "expired", "countdown") -> Step.Code
        preview && previewState == "password" -> Step.Password
        preview && previewState != "qr" -> Step.Phone
        else -> Step.Qr
    }
    /**
     * Preview code states need a number to display under the code title, so a sample is filled in;
     * elsewhere the phone starts empty.
     */
    private var phone = if (preview && previewState in listOf("code", "wrong", "expired", "countdown")) "09121234567" else ""
    private var code = ""
    /**
     * Kept outside the views so a message survives render rebuilding the layout; paint writes both
     * this and the visible status line.
     */
    private var notice = ""
    private var noticeError = false
    internal var busy = false
    internal var disposed = false
    /**
     * Incremented on every launch and by goBack; launch hands its current value to runLaunchBody
     * together with the action.
     */
    internal var requestSerial = 0
    /**
     * Elapsed-realtime milliseconds before which resendCode refuses to run and the countdown keeps
     * ticking.
     */
    internal var resendAt = 0L
    private var request: Job? = null
    private var countdown: Job? = null
    private var qrPanel: QrLoginPanel? = null
    private var backCallback: OnBackPressedCallback? = null
    private lateinit var primary: Button
    private lateinit var back: Button
    private lateinit var field: EditText
    private var passwordField: EditText? = null
    private var resend: Button? = null
    private lateinit var status: TextView
    /**
     * Keypad buttons in row-major order: 1 to 9, then erase, 0 and submit. connectFocus relies on
     * these indices, and render empties the list before rebuilding.
     */
    private val keys = mutableListOf<Button>()
    /**
     * Secondary buttons that share the focus rules in connectFocus and are dimmed by setBusy.
     */
    private val controls = mutableListOf<View>()

    fun show() {
        // Cleared so a page shown again after dispose can render and accept launches.
        disposed = false
        root.layoutDirection = View.LAYOUT_DIRECTION_RTL
        root.background = lounge.background()
        // Hiding the system keyboard by default suits the on-screen keypad; fields that need
        // typing open it explicitly on click.
        activity.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
        )
        activity.setContentView(root)
        // Removing any earlier callback keeps repeated show calls from stacking back handlers.
        backCallback?.remove()
        backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = goBack()
        }.also { activity.onBackPressedDispatcher.addCallback(activity, it) }
        // Preview code states fake the resend timer: expired allows a resend at once, countdown
        // waits 60 seconds, and the other code states wait 3 seconds. The wrong state also
        // preloads the error notice.
        if (preview && step == Step.Code) {
            resendAt = SystemClock.elapsedRealtime() + when (previewState) {
                "expired" -> 0
                "countdown" -> 60_000
                else -> 3_000
            }
            if (previewState == "wrong") {
                notice = "کد تأیید درست نیست. دوباره تلاش کنید."
                noticeError = true
            }
        }
        render()
    }

    fun dispose() {
        disposed = true
        // This order stops the QR panel, the pending request and the countdown before the page
        // goes away. The keyboard is hidden only if a form field was ever built.
        qrPanel?.dispose()
        qrPanel = null
        request?.cancel()
        countdown?.cancel()
        backCallback?.remove()
        if (::field.isInitialized) hideKeyboard(field)
        activity.window.setSoftInputMode(previousSoftInputMode)
    }

    private fun render() {
        // A disposed page must not rebuild views; everything below assumes the root is being
        // filled from scratch.
        if (disposed) return
        // Per-render state is reset before building. The countdown and QR panel are stopped, and
        // the key, control, resend and password references are cleared, because their views are
        // removed next.
        countdown?.cancel()
        qrPanel?.dispose()
        qrPanel = null
        keys.clear()
        controls.clear()
        resend = null
        passwordField = null
        root.removeAllViews()

        // The back button reads as leaving the page on Qr and Account and as returning to the
        // previous step elsewhere; both labels call goBack.
        back = lounge.button(
            if (step == Step.Qr || step == Step.Account) "بازگشت" else "مرحله قبل",
            "back",
        ) { goBack() }
        root.addView(
            back,
            FrameLayout.LayoutParams(ui.dp(120), ui.dp(34), Gravity.TOP or Gravity.LEFT).apply {
                leftMargin = ui.dp(32)
                topMargin = ui.dp(20)
            },
        )
        root.addView(
            lounge.button(activity.getString(R.string.privacy_title)) {
                showPrivacyNotice(activity)
            },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, ui.dp(34), Gravity.TOP or Gravity.RIGHT).apply {
                rightMargin = ui.dp(32)
                topMargin = ui.dp(20)
            },
        )
        // Present only when sign-in was started for playback; the banner sits along the bottom
        // edge and is limited to two lines.
        playbackTitle?.let { title ->
            val benefits = ui.text(
                "برای تماشای «$title» وارد شوید · ادامهٔ تماشا، لیست‌ها و سلیقه‌تان در همهٔ دستگاه‌ها",
                12f, lounge.ivory,
            )
            benefits.tag = "playback-login-benefits"
            benefits.gravity = Gravity.CENTER
            benefits.maxLines = 2
            root.addView(
                benefits,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    ui.dp(42),
                    Gravity.BOTTOM,
                ).apply {
                    leftMargin = ui.dp(70)
                    rightMargin = ui.dp(70)
                },
            )
        }
        if (step == Step.Qr) {
            // Screen size in dp minus a margin, capped at 820 by 420. A 720x480 screen at density
            // 1 gives 640 by 380, while 1280x720 gives 1200 and 620, which are capped to 820 and
            // 420.
            val maxWidth = (activity.resources.displayMetrics.widthPixels / activity.resources.displayMetrics.density - 80)
                .toInt().coerceAtMost(820)
            val maxHeight = (activity.resources.displayMetrics.heightPixels / activity.resources.displayMetrics.density - 100)
                .toInt().coerceAtMost(420)
            // The QR panel gets the same API, session and completion callback. Its fallback lambda
            // switches to phone entry with a cleared notice and re-renders.
            val panel = QrLoginPanel(
                activity,
                scope,
                api,
                session,
                onDone,
                { step = Step.Phone; notice = ""; noticeError = false; render() },
                preview,
            )
            qrPanel = panel
            root.addView(
                panel.view(),
                FrameLayout.LayoutParams(ui.dp(maxWidth), ui.dp(maxHeight), Gravity.CENTER),
            )
            // The QR layout has no form, keypad or countdown, so the form path below is skipped.
            return
        }
        // Both the preview success and the signed-in account view use the welcome message instead
        // of the form.
        if (step == Step.Success || step == Step.Account) {
            showWelcome()
            return
        }

        // Same sizing as the QR panel but with 112 dp taken from the height, so a 720x480
        // density-1 screen gives a 640 by 368 card.
        val maxWidth = (activity.resources.displayMetrics.widthPixels / activity.resources.displayMetrics.density - 80)
            .toInt().coerceAtMost(820)
        val maxHeight = (activity.resources.displayMetrics.heightPixels / activity.resources.displayMetrics.density - 112)
            .toInt().coerceAtMost(420)
        val card = ui.row().apply {
            background = lounge.panel()
            gravity = Gravity.TOP
        }
        val form = ui.column().apply {
            setPadding(ui.dp(30), ui.dp(24), ui.dp(30), ui.dp(24))
        }
        // Two-part step indicator: the first label is highlighted only on Phone, and the second on
        // Code and Password, where its text also changes.
        form.addView(
            ui.row().apply {
                addView(ui.text("۰۱  شماره موبایل", 10f, if (step == Step.Phone) lounge.copper else lounge.muted, step == Step.Phone))
                addView(View(activity).apply { setBackgroundColor(0x35D9B89A) }, ui.lp(24, 1).apply {
                    marginStart = ui.dp(12)
                    marginEnd = ui.dp(12)
                })
                addView(ui.text(
                    if (step == Step.Password) "رمز عبور" else "۰۲  تأیید و ورود",
                    10f,
                    if (step != Step.Phone) lounge.copper else lounge.muted,
                    step != Step.Phone,
                ))
            },
            ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 20),
        )
        val title = when (step) {
            Step.Phone -> "به نمایش خوش آمدید"
            Step.Code -> "یک قدم تا تماشا"
            else -> "ورود با رمز عبور"
        }
        form.addView(ui.text(title, 25f, lounge.ivory, true), ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = ui.dp(12)
        })
        val subtitle = when (step) {
            Step.Phone -> "برای ورود یا ساخت حساب، شماره موبایل خود را وارد کنید."
            Step.Code -> "کد چهاررقمی پیامک‌شده به شماره زیر را وارد کنید."
            else -> "با شماره موبایل و رمز عبور حساب خود وارد شوید."
        }
        form.addView(
            ui.text(subtitle, 11f, lounge.muted).apply {
                setLineSpacing(ui.dp(3).toFloat(), 1f)
            },
            ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 32).apply { topMargin = ui.dp(8) },
        )
        if (step == Step.Phone || step == Step.Password) {
            form.addView(
                ui.text(activity.getString(R.string.privacy_login_summary), 11f, lounge.muted),
                ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(6) },
            )
        }
        // The number the code was sent to is shown left-to-right, with its digits passed through
        // ui.fa.
        if (step == Step.Code) {
            form.addView(
                ui.text(ui.fa(phone), 13f, lounge.copper).apply {
                    textDirection = View.TEXT_DIRECTION_LTR
                    gravity = Gravity.RIGHT
                }, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 22).apply { topMargin = ui.dp(4) },
            )
        }
        // Code uses an OtpCodeField seeded from code and marked invalid when the current notice is
        // an error. Other steps use the plain phone field, driven by the on-screen keypad
        // everywhere except Password.
        val inputView = if (step == Step.Code) {
            OtpCodeField(activity).apply {
                setText(code)
                setSelection(text.length)
                invalid = noticeError
                // Clicking the code field hands focus to the first keypad key instead of opening a
                // keyboard.
                setOnClickListener { keys.firstOrNull()?.requestFocus() }
            }
        } else {
            input(phone, "09•• ••• ••••", numericPad = step != Step.Password, limit = 32)
                .apply { contentDescription = "شماره موبایل" }
        }
        // field always points at the current step's main input; insert, erase, saveInput, paint
        // and connectFocus read it.
        field = inputView
        form.addView(inputView, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 54).apply {
            topMargin = ui.dp(if (step == Step.Code) 8 else 14)
        })
        // Only Password gets a second, masked field.
        if (step == Step.Password) {
            passwordField = input("", "رمز عبور", numericPad = false, limit = 64, password = true).also {
                form.addView(it, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 44).apply { topMargin = ui.dp(10) })
            }
        }
        // The notice line is a polite live region, so accessibility services announce updates made
        // by paint.
        form.addView(
            ui.text(notice, 10f, if (noticeError) 0xFFFFAC91.toInt() else lounge.muted).apply {
                setLineSpacing(ui.dp(3).toFloat(), 1f)
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            },
            ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 32).apply { topMargin = ui.dp(8) },
        )
        // The notice text was the last view added, so it becomes the status target that paint
        // updates in place.
        status = form.getChildAt(form.childCount - 1) as TextView

        primary = primaryButton(
            when (step) {
                Step.Phone -> "دریافت کد تأیید"
                Step.Code -> "تأیید و ورود"
                else -> "ورود به حساب"
            },
            ::submit,
        )
        form.addView(primary, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 42).apply { topMargin = ui.dp(6) })
        val secondary = ui.row()
        secondary.addView(
            lounge.button(
                when (step) {
                    Step.Code -> "ویرایش شماره"
                    Step.Password -> "ورود با کد تأیید"
                    else -> "ورود با رمز عبور"
                },
            ) {
                // Switching modes is ignored during a request. The typed value is saved first so
                // the phone number survives the rebuild. Phone goes to Password, and both Code and
                // Password go back to Phone.
                if (busy) return@button
                saveInput()
                step = if (step == Step.Phone) Step.Password else Step.Phone
                code = ""
                notice = ""
                noticeError = false
                render()
            }.also(controls::add),
            ui.lp(0, 34).apply {
                weight = 1f
            },
        )
        // Resend exists only on Code; arm later drives its label, alpha and description.
        if (step == Step.Code) {
            secondary.addView(
                lounge.button("ارسال دوباره") { resendCode() }.also { resend = it; controls.add(it) },
                ui.lp(0, 34).apply {
                    weight = 1f
                    marginStart = ui.dp(10)
                },
            )
        }
        form.addView(secondary, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(10) })
        card.addView(form, ui.lp(0, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            weight = 1.5f
        })
        // The side panel is built after the form and fills keys, which connectFocus below depends
        // on.
        card.addView(sidePanel(), ui.lp(0, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            weight = 1f
        })
        root.addView(card, FrameLayout.LayoutParams(ui.dp(maxWidth), ui.dp(maxHeight), Gravity.CENTER))
        root.addView(
            ui.text("دنیایی از فیلم، سریال و داستان‌های تازه", 10f, 0xFF777780.toInt()).apply {
                gravity = Gravity.CENTER
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
                bottomMargin = ui.dp(20)
            },
        )

        // Focus wiring needs every view from this render to exist and be registered in keys,
        // controls and passwordField.
        connectFocus(secondary.getChildAt(0))
        // Posted so focus is requested after the new tree is attached. The disposed check covers a
        // page closed before the post runs, and the keyboard stays available only on Password.
        field.post {
            if (!disposed) {
                field.requestFocus()
                if (step != Step.Password) hideKeyboard(field)
            }
        }
        // Restarts the countdown for the new resend button, or just stops the old one when this
        // step has none.
        arm()
    }

    private fun sidePanel(): LinearLayout {
        val panel = ui.column().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            // Gradient colours pass through ui.palette.surface. The radii array is ordered
            // top-left, top-right, bottom-right, bottom-left, so only the two left corners are
            // rounded.
            background = GradientDrawable(
                GradientDrawable.Orientation.TR_BL,
                intArrayOf(0xFF3A2B23.toInt(), 0xFF252027.toInt(), 0xFF1A1B24.toInt()).map(ui.palette::surface)
                    .toIntArray(),
            ).apply {
                cornerRadii = floatArrayOf(
                    ui.dp(16).toFloat(), ui.dp(16).toFloat(),
                    0f, 0f, 0f, 0f,
                    ui.dp(16).toFloat(), ui.dp(16).toFloat(),
                )
            }
            setPadding(ui.dp(22), ui.dp(22), ui.dp(22), ui.dp(20))
        }
        panel.addView(ImageView(activity).apply {
            setImageResource(TvBrand.wordmark(activity))
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "نمایش"
        }, ui.lp(112, 32))
        // Password has no keypad, so a larger tagline pushed further down replaces the keypad
        // hint.
        panel.addView(
            ui.text(
                if (step == Step.Password) "داستان بعدی\nاز اینجا شروع می‌شود" else "با ریموت وارد شوید",
                if (step == Step.Password) 23f else 15f,
                lounge.ivory,
                true,
            ).apply { gravity = Gravity.CENTER },
            ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(if (step == Step.Password) 80 else 14) },
        )
        panel.addView(
            ui.text(
                if (step == Step.Password) "انتخاب‌های شما، همیشه همراه شما" else "عدد را انتخاب کنید و دکمه تأیید را بزنید",
                9f,
                lounge.muted,
            ).apply { gravity = Gravity.CENTER },
            ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(8) },
        )
        // The keypad is built for Phone and Code. Its rows are forced left-to-right so the digits
        // keep phone-pad order inside the right-to-left page.
        if (step != Step.Password) {
            val pad = ui.column().apply { layoutDirection = View.LAYOUT_DIRECTION_LTR }
            listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("پاک", "0", "ثبت")).forEach { row ->
            pad.addView(ui.row().apply {
                row.forEachIndexed { index, value ->
                    val button = lounge.button(if (value.length == 1) ui.fa(value) else value) {
                        if (!busy) when (value) {
                            "پاک" -> erase()
                            "ثبت" -> submit()
                            else -> insert(value)
                        }
                    }
                    button.textSize = if (value.length == 1) 20f else 11f
                    button.contentDescription = when {
                        value == "پاک" -> "پاک کردن یک رقم"
                        value == "ثبت" -> "ثبت و ادامه"
                        else -> "رقم ${ui.fa(value)}"
                    }
                    button.setPadding(0, 0, 0, 0)
                    keys += button
                    addView(button, ui.lp(0, 43).apply {
                        weight = 1f
                        // Only the first two keys in each row get a trailing gap.
                        if (index < 2) marginEnd = ui.dp(8)
                    })
                }
            }, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(8) })
            }
            panel.addView(pad, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(10) })
        }
        return panel
    }

    /**
     * Builds an EditText for a phone number or password, with the maximum length enforced by a
     * LengthFilter. numericPad makes it a display-only target for the keypad: TYPE_NULL input, no
     * cursor and no system keyboard on focus. Other fields use the phone class or a masked text
     * class.
     */
    private fun input(
        value: String,
        placeholder: String,
        numericPad: Boolean,
        limit: Int,
        password: Boolean = false,
    ): EditText = EditText(activity).apply {
        id = View.generateViewId()
        inputType = when {
            numericPad -> InputType.TYPE_NULL
            password -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else -> InputType.TYPE_CLASS_PHONE
        }
        isCursorVisible = !numericPad
        isSingleLine = true
        textSize = 19f
        typeface = ui.regular
        setTextColor(lounge.ivory)
        setHintTextColor(0xFF777984.toInt())
        hint = placeholder
        filters = arrayOf(InputFilter.LengthFilter(limit))
        textDirection = View.TEXT_DIRECTION_LTR
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        gravity = if (password) Gravity.RIGHT or Gravity.CENTER_VERTICAL else Gravity.CENTER
        setPadding(ui.dp(14), 0, ui.dp(14), 0)
        background = lounge.panel()
        isFocusableInTouchMode = true
        showSoftInputOnFocus = !numericPad
        // On Password the phone field offers Next so the IME moves on to the password field; every
        // other field offers Done.
        imeOptions = when {
            step == Step.Password && !password -> EditorInfo.IME_ACTION_NEXT
            else -> EditorInfo.IME_ACTION_DONE
        }
        setText(value)
        setSelection(text.length)
        // Focus changes repaint the panel background, and losing focus also hides the keyboard.
        onFocusChangeListener = View.OnFocusChangeListener { _, focused ->
            background = lounge.panel(focused, focused)
            if (!focused) hideKeyboard(this)
        }
        // A keypad-driven field sends clicks to the first key, while a typing field asks the input
        // method manager to show the keyboard.
        setOnClickListener {
            if (numericPad) keys.firstOrNull()?.requestFocus()
            else (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
        }
        // Done, Next or an Enter key-down count as submitting. From the phone field on Password
        // this moves to the password field; otherwise it calls submit. Returning the flag consumes
        // only those events.
        setOnEditorActionListener { _, action, event ->
            val submitAction = action in listOf(EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_NEXT) ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            if (submitAction) if (step == Step.Password && !password) passwordField?.requestFocus() else submit()
            submitAction
        }
    }

    /**
     * Sets explicit D-pad neighbours for the current render. first is the field just above the
     * primary button, which is the password field when present. Pointing a view at its own id
     * blocks movement that way, keeping focus inside the form and keypad edges.
     */
    private fun connectFocus(secondary: View) {
        val first = passwordField ?: field
        back.nextFocusDownId = field.id
        field.nextFocusUpId = back.id
        field.nextFocusDownId = (passwordField ?: primary).id
        passwordField?.apply {
            nextFocusUpId = field.id
            nextFocusDownId = primary.id
        }
        primary.nextFocusUpId = first.id
        primary.nextFocusDownId = secondary.id
        controls.forEach {
            it.nextFocusUpId = primary.id
            it.nextFocusDownId = it.id
        }
        if (keys.isNotEmpty()) {
            // Left from the form lands on the keypad's right column; keypad is a 3x4 grid.
            (listOf(field, primary) + controls).forEach { control ->
                val keyIndex = when (control) { field -> 2; primary -> 8; else -> 11 }
                control.nextFocusLeftId = keys[keyIndex].id
                control.nextFocusRightId = control.id
            }
            // With resend present, left from the first secondary control goes to resend,
            // overriding the keypad target set above, and right from resend comes back.
            resend?.let { other ->
                secondary.nextFocusLeftId = other.id
                other.nextFocusRightId = secondary.id
            }
            // Moves follow the index in a 3-wide grid: index 4 goes left to 3, right to 5, up to 1
            // and down to 7. The left column stops at itself, and the right column goes to field
            // from the top two rows and to primary from the lower two. The top row goes up to
            // back, and the bottom row stays put.
            keys.forEachIndexed { index, key ->
                key.nextFocusLeftId = if (index % 3 == 0) key.id else keys[index - 1].id
                key.nextFocusRightId = when {
                    index % 3 == 2 -> (if (index < 6) field else primary).id
                    else -> keys[index + 1].id
                }
                key.nextFocusUpId = (if (index < 3) back else keys[index - 3]).id
                key.nextFocusDownId = if (index >= 9) key.id else keys[index + 3].id
            }
        }
        // Handles D-pad key-downs on the field directly: down goes to the password field or
        // primary, up to back, left to key 2 and center to the first key. Without a keypad, left,
        // right and center are left unhandled, as are other keys and key-ups.
        field.setOnKeyListener { _, key, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (key) {
                KeyEvent.KEYCODE_DPAD_DOWN -> when {
                    passwordField != null -> passwordField!!.requestFocus()
                    else -> primary.requestFocus()
                }
                KeyEvent.KEYCODE_DPAD_UP -> back.requestFocus()
                KeyEvent.KEYCODE_DPAD_LEFT -> if (keys.isEmpty()) return@setOnKeyListener false else keys[2].requestFocus()
                // Consumed so focus does not leave the field while the keypad is shown.
                KeyEvent.KEYCODE_DPAD_RIGHT -> if (keys.isEmpty()) return@setOnKeyListener false
                KeyEvent.KEYCODE_DPAD_CENTER -> if (keys.isEmpty()) return@setOnKeyListener false else keys.first().requestFocus()
                else -> return@setOnKeyListener false
            }
            true
        }
    }

    /**
     * Primary action button whose focus swaps in the lighter gradient and scales it up by 1.5
     * percent over 140 ms.
     */
    private fun primaryButton(title: String, click: () -> Unit): Button =
        lounge.button(title) { click() }.apply {
            textSize = 13f
            setTextColor(0xFF211913.toInt())
            background = primaryBackground(false)
            setOnFocusChangeListener { _, focused ->
                background = primaryBackground(focused)
                animate().scaleX(if (focused) 1.015f else 1f).scaleY(if (focused) 1.015f else 1f)
                    .setDuration(140).start()
            }
        }

    private fun primaryBackground(focused: Boolean) =
        ui.gradient(if (focused) 0xFFF5D7BF.toInt() else 0xFFE6B58F.toInt(),
            if (focused) 0xFFEBC19D.toInt() else 0xFFC88C62.toInt(), 12)

    /**
     * Copies the field text into code on Code and into phone on every other step; before the first
     * render it does nothing.
     */
    private fun saveInput() {
        if (!::field.isInitialized) return
        val value = field.text.toString()
        if (step == Step.Code) code = value else phone = value
    }

    /**
     * Inserts at the cursor, replacing any selection, up to 4 characters for a code and 11 for a
     * phone. The check counts what remains after the selection is removed. In a full code 1234
     * with two characters selected, 4 - 2 = 2, so the insert is allowed; with no selection, 4 >= 4
     * rejects it.
     */
    internal fun insert(value: String) {
        if (busy || !::field.isInitialized) return
        val editable = field.text
        val maxLength = if (step == Step.Code) 4 else 11
        val start = field.selectionStart.coerceIn(0, editable.length)
        val end = field.selectionEnd.coerceIn(start, editable.length)
        if (editable.length - (end - start) >= maxLength) return
        editable.replace(start, end, value)
        field.setSelection((start + value.length).coerceAtMost(editable.length))
        saveInput()
    }

    /**
     * Deletes the selection if there is one, otherwise the character before the cursor. At
     * position 0 with no selection nothing changes, though saveInput still runs.
     */
    internal fun erase() {
        if (busy || !::field.isInitialized) return
        val editable = field.text
        val start = field.selectionStart.coerceIn(0, editable.length)
        val end = field.selectionEnd.coerceIn(start, editable.length)
        if (end > start) editable.delete(start, end) else if (start > 0) editable.delete(start - 1, start)
        saveInput()
    }

    /**
     * Validates locally first; on invalid input paint shows an error and nothing is launched.
     * Valid input runs through launch, and while busy is set a second submit returns at once.
     */
    private fun submit() {
        if (busy) return
        saveInput()
        when (step) {
            Step.Phone -> {
                val normalized = LoginDigits.phone(phone)
                if (normalized == null) {
                    paint("شماره باید با ۰۹ شروع شود و ۱۱ رقم باشد.", error = true)
                    return
                }
                // The normalized form replaces the typed phone, so the code step and later
                // requests use it.
                phone = normalized
                launch("در حال ارسال کد…") {
                    // Preview waits briefly and throws an IOException for the network state.
                    // Otherwise it opens the code step with a 3-second resend wait.
                    if (preview) {
                        delay(450)
                        if (previewState == "network") throw IOException()
                        enterCode(3)
                    } else {
                        // The wait before a resend is allowed comes from the response via
                        // AuthPayload.retryAfter.
                        val started = api?.post("auth/code", JSONObject().put("phone", phone)) ?: error("Missing API")
                        enterCode(AuthPayload.retryAfter(started))
                    }
                }
            }
            Step.Code -> {
                val normalized = LoginDigits.code(code)
                if (normalized == null) {
                    paint("کد تأیید باید چهار رقم باشد.", error = true)
                    return
                }
                launch("در حال بررسی کد…") {
                    if (preview) {
                        delay(450)
                        // In preview only the fixed test code succeeds; any other four digits
                        // raise the wrong-code error.
                        if (normalized != "1234") throw ApiMessageException(422, "کد تأیید درست نیست. دوباره تلاش کنید.", 0)
                        step = Step.Success
                        busy = false
                        render()
                    } else {
                        val account = AuthPayload.verified(api?.post("auth/verify", JSONObject()
                            .put("phone", phone)
                            .put("code", normalized)) ?: error("Missing API")) ?: error("Missing account")
                        // ensureActive stops here if goBack or dispose cancelled the request, so
                        // no account is saved and onDone is not called after leaving.
                        ensureActive()
                        session?.save(account)
                        onDone()
                    }
                }
            }
            Step.Password -> {
                val normalizedPhone = LoginDigits.phone(phone)
                // The phone is checked before the password, so when both are missing only the
                // phone error is shown.
                val password = passwordField?.text?.toString().orEmpty()
                if (normalizedPhone == null) {
                    paint("شماره باید با ۰۹ شروع شود و ۱۱ رقم باشد.", error = true)
                    return
                }
                if (password.isEmpty()) {
                    paint("رمز عبور را وارد کنید.", error = true)
                    return
                }
                launch("در حال ورود…") {
                    if (preview) {
                        delay(450)
                        // Preview never signs in with a password; it always ends with an
                        // explanatory error notice.
                        paint("این پیش‌نمایش، رمز عبور را بررسی نمی‌کند.", error = true)
                    } else {
                        val account = AuthPayload.verified(api?.post("auth/password", JSONObject()
                            .put("phone", normalizedPhone)
                            .put("password", password)) ?: error("Missing API")) ?: error("Missing account")
                        ensureActive()
                        session?.save(account)
                        onDone()
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * Switches to Code with an empty code and notice. The resend time is now plus the given
     * seconds, clamped so a negative value allows an immediate resend; 60 puts it 60,000 ms ahead.
     * busy is cleared here because the rebuild happens inside the running request.
     */
    private fun enterCode(seconds: Int) {
        resendAt = SystemClock.elapsedRealtime() + seconds.coerceAtLeast(0) * 1_000L
        code = ""
        notice = ""
        noticeError = false
        step = Step.Code
        busy = false
        hideKeyboard(field)
        render()
    }

    private fun resendCode() {
        // Refused while busy or before resendAt. On success the code field is emptied, a
        // confirmation notice is shown, and arm restarts the countdown on the existing button.
        if (busy || SystemClock.elapsedRealtime() < resendAt) return
        launch("در حال ارسال دوباره کد…") {
            val retry = if (preview) { delay(450); 3 } else AuthPayload.retryAfter(
                api?.post("auth/code", JSONObject().put("phone", phone)) ?: error("Missing API"),
            )
            resendAt = SystemClock.elapsedRealtime() + retry * 1_000L
            code = ""
            field.setText("")
            paint("کد جدید ارسال شد.", error = false)
            arm()
            field.requestFocus()
        }
    }

    /**
     * Ignored while busy or disposed. Each accepted launch takes the next serial, marks the page
     * busy, shows the waiting text and dims the controls, then starts the job on the shared scope.
     * The job is kept in request so goBack and dispose can cancel it.
     */
    private fun launch(waiting: String, action: suspend CoroutineScope.() -> Unit) {
        if (busy || disposed) return
        val serial = ++requestSerial
        busy = true
        paint(waiting, error = false)
        setBusy(true)
        request = scope.launch { runLaunchBody(this@LoginPage, serial, action) }
    }

    /**
     * Exposed to the JVM as paintBusy. Busy dims the primary button, field, controls and keys to
     * 0.55, and resend stays dimmed while its countdown runs even after busy clears.
     */
    @JvmName("paintBusy")
    internal fun setBusy(value: Boolean) {
        (listOf(primary, field) + controls + keys).forEach {
            it.alpha = if (value) 0.55f else 1f
        }
        resend?.alpha = if (value || SystemClock.elapsedRealtime() < resendAt) 0.55f else 1f
    }

    /**
     * Runs a loop on the scope that refreshes the resend label, alpha and description every 250
     * ms. It stops when the wait reaches zero, the step changes or the page is disposed. Without a
     * resend button it only cancels the old loop.
     */
    internal fun arm() {
        countdown?.cancel()
        val button = resend ?: return
        countdown = scope.launch {
            while (!disposed && step == Step.Code) {
                // Rounds the remaining time up to whole seconds: 2001 ms gives (2001 + 999) / 1000
                // = 3, 1 ms gives 1, and 0 or less gives 0, which ends the loop.
                val seconds = ((resendAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L) + 999) / 1_000
                val label = if (seconds > 0) "ارسال دوباره · ${ui.fa(seconds)} ثانیه" else "ارسال دوباره کد"
                // Text and description are set only when they change, avoiding redundant view
                // updates on each tick.
                if (button.text.toString() != label) button.text = label
                button.alpha = if (seconds > 0 || busy) 0.55f else 1f
                val description = if (seconds > 0) "ارسال دوباره تا ${ui.fa(seconds)} ثانیه دیگر" else "ارسال دوباره کد"
                if (button.contentDescription != description) button.contentDescription = description
                if (seconds == 0L) break
                delay(250)
            }
        }
    }

    /**
     * Stores the message so the next render shows it and marks an OtpCodeField invalid on errors.
     * It updates the visible status only if a form has been rendered and the page is not disposed.
     */
    internal fun paint(message: String, error: Boolean) {
        notice = message
        noticeError = error
        if (::field.isInitialized) (field as? OtpCodeField)?.invalid = error
        if (::status.isInitialized && !disposed) {
            status.text = message
            status.setTextColor(if (error) 0xFFFFAC91.toInt() else lounge.muted)
        }
    }

    /**
     * On Qr, back leaves the page. Otherwise the input is saved, the serial bumped, and the
     * pending request and countdown cancelled. busy is cleared so the previous step is usable at
     * once.
     */
    private fun goBack() {
        if (disposed) return
        if (step == Step.Qr) {
            qrPanel?.dispose()
            qrPanel = null
            onDone()
            return
        }
        saveInput()
        requestSerial++
        request?.cancel()
        countdown?.cancel()
        busy = false
        if (::field.isInitialized) hideKeyboard(field)
        when (step) {
            Step.Code, Step.Password -> {
                step = Step.Phone
                code = ""
                notice = ""
                noticeError = false
                render()
            }
            // From Phone, preview leaves the page and the normal flow returns to Qr; Success and
            // Account leave the page.
            Step.Phone -> if (preview) onDone() else {
                step = Step.Qr
                notice = ""
                noticeError = false
                render()
            }
            else -> onDone()
        }
    }

    private fun showWelcome() {
        // Success shows the preview greeting and note. Account shows the stored username, a
        // fallback label when it is blank, or empty text with no account, plus the mobile number
        // through ui.fa.
        val account = session?.current()
        val name = when (step) {
            Step.Success -> "به نمایش خوش آمدید"
            else -> account?.username?.ifBlank { "حساب نمایش" } ?: ""
        }
        val detail = if (step == Step.Success) "ورود آزمایشی انجام شد؛ هیچ حسابی تغییر نکرده است."
        else ui.fa(account?.mobile.orEmpty())
        val message = lounge.message(name, detail, "account", primaryButton("بازگشت به تماشا", onDone))
        root.addView(message, FrameLayout.LayoutParams(ui.dp(560), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Only the signed-in account view gets a logout button. logOut runs on the scope, and busy
        // is cleared in finally even if the call fails or is cancelled.
        if (step == Step.Account) message.addView(
            lounge.button("خروج از حساب") {
                // Blocks a second logout while one is running; busy is cleared when it ends.
                if (busy) return@button
                busy = true
                request = scope.launch {
                    try { logOut(this@LoginPage) } finally { busy = false }
                }
            },
            ui.lp(168, 38).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = ui.dp(12)
            },
        )
        // Posted so focus is requested once the message is laid out; the index refers to a child
        // inside the view built by lounge.message.
        message.post { message.getChildAt(3)?.requestFocus() }
    }

    /**
     * Asks the input method manager to hide the keyboard for the target's window, and does nothing
     * if the service is unavailable.
     */
    private fun hideKeyboard(target: View) {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(target.windowToken, 0)
    }

}
