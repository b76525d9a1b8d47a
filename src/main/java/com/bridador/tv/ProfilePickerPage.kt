/*
 * Drives the TV profile screen: choosing, creating, editing and deleting viewing profiles, logging
 * out, and an owner-verification code screen with an on-screen keypad. Each state is drawn by
 * rebuilding the whole content view through page(). The flags managing, creating, editing and
 * coding pick the screen, and the draft fields carry form input across those rebuilds. Network
 * actions go through attempt, which cancels the previous job, sets busy and launches a coroutine,
 * then restarts the resend countdown that counts down to resendAt. With a previewCatalog, show
 * draws a chosen state without loading, and attempt and sendExitCode only show notices. dispose
 * cancels all jobs and sets disposed so late coroutines stop redrawing.
 */
package com.bridador.tv

import android.graphics.Color
import android.graphics.Rect
import android.os.SystemClock
import android.text.InputFilter
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * onDone runs after a profile is activated or after logout, and onCancel runs when there is no
 * token or leaving is allowed. onNav is handed to the navigation shell. A non-null previewCatalog
 * switches to preview mode, where previewState picks the screen. imageLoader receives the target
 * view, the image url and the avatar key.
 */
class ProfilePickerPage(
    private val activity: ComponentActivity,
    private val scope: CoroutineScope,
    private val api: Api,
    private val session: AuthSession,
    private val onDone: () -> Unit,
    private val onCancel: () -> Unit,
    private val onNav: (String) -> Unit,
    private val previewCatalog: ViewingCatalog? = null,
    private val previewState: String = "profiles",
    private val imageLoader: (ImageView, String, String) -> Unit = ProfileImageCallback(api),
) {
    private val lounge = AccountLoungeUi(activity)
    private val ui = lounge.ui
    /**
     * Placeholder catalog with no profiles until apply replaces it from a server payload or show
     * installs the preview catalog.
     */
    private var catalog = ViewingCatalog(ViewingGate(), emptyList(), AuthPayload.ageOptions)
    /**
     * Shared by load and attempt, so starting either one cancels whichever request was still
     * running.
     */
    private var job: Job? = null
    /**
     * Request for a new verification SMS, kept apart from job so a resend does not cancel a
     * pending submit.
     */
    private var resendJob: Job? = null
    /**
     * Countdown loop that relabels the resend button, restarted whenever resendAt may have
     * changed.
     */
    private var timerJob: Job? = null
    /**
     * Decides whether a card click opens the edit form or activates the profile, and switches the
     * headings.
     */
    private var managing = false
    private var creating = false
    /**
     * Profile being edited, or null. Together with creating it tells back() whether a form is
     * open.
     */
    private var editing: ViewingProfileOption? = null
    /**
     * The draft values live outside the views because every renderForm call builds new views from
     * them.
     */
    private var draftName = ""
    private var draftAvatar = "face-01"
    private var draftAge = "G"
    /**
     * Set by attempt, cleared by back(). While true, attempt, the keypad and submitCode do
     * nothing.
     */
    internal var busy = false
    internal var disposed = false
    /**
     * True only while the code screen is shown. renderList and back clear it, which ends the timer
     * loop and makes resend results be ignored.
     */
    internal var coding = false
    /**
     * Time on the elapsedRealtime clock before which resending is refused. 0 allows a resend at
     * once.
     */
    internal var resendAt = 0L
    internal var codeField: OtpCodeField? = null
    internal var codeNotice: TextView? = null
    private var resendButton: Button? = null
    /**
     * Handler stored by renderCode and called by submitCode with the validated code.
     */
    private var codeSubmit: ((String) -> Unit)? = null
    /**
     * Views on the code screen that attempt dims to 0.55 alpha while a request runs. renderCode
     * clears and refills the list.
     */
    internal val codeControls = ArrayList<View>()

    fun show() {
        // Without a preview catalog the screen loads from the server. Otherwise previewState picks
        // the screen and nothing is sent.
        val preview = previewCatalog ?: return load()
        catalog = preview
        when (previewState) {
            "edit" -> edit(preview.profiles.last())
            "countdown", "wrong", "code" -> {
                // For "countdown" the resend lock is set 60 000 ms ahead, so the timer starts at
                // 60 seconds. The other code states leave resend available.
                resendAt = if (previewState == "countdown")
                    SystemClock.elapsedRealtime() + 60_000L
                else {
                    0L
                }
                // In preview the submit handler only rewrites the notice, so entering a code never
                // reaches the network.
                renderCode(
                    if (previewState == "wrong")
                        "کد تأیید درست نیست. دوباره تلاش کنید."
                    else {
                        "کد تأیید ارسال شد."
                    }
                ) { codeNotice?.setText("این پیش‌نمایش هیچ درخواست تأییدی ارسال نمی‌کند.") }
                // Only the "wrong" state shows the field marked invalid.
                codeField?.invalid = previewState == "wrong"
            }

            else -> {
                // Any other previewState shows the list, in manage mode only for "manage".
                managing = previewState == "manage"
                renderList()
            }
        }
    }

    fun dispose() {
        // Set before cancelling so coroutines that are already past a suspension point see it and
        // skip redrawing.
        disposed = true
        job?.cancel()
        resendJob?.cancel()
        timerJob?.cancel()
    }

    /**
     * Goes back one level. The code screen returns to the list after stopping every request and
     * the timer. The list calls onCancel only when the gate does not require a profile choice. A
     * create or edit form returns to the list.
     */
    fun back() {
        if (coding) {
            job?.cancel()
            resendJob?.cancel()
            timerJob?.cancel()
            busy = false
            coding = false
            renderList()
            return
        }
        if (!creating && editing == null) {
            // In preview the preview gate decides, otherwise the session does.
            val needsChoice = previewCatalog?.gate?.chooseProfile ?: session.needsProfileChoice()
            if (!needsChoice) onCancel()
            return
        }
        creating = false
        editing = null
        renderList()
    }

    /**
     * Needs a session token and calls onCancel without one. It shows a loading line, fetches
     * auth/me, refreshes the session and redraws the list.
     */
    internal fun load() {
        val token = session.current()?.token
        if (token.isNullOrBlank()) return onCancel()
        page(
            ui.text("در حال دریافت پروفایل‌ها…", 16f, ui.muted),
            null
        )
        job?.cancel()
        job = scope.launch {
            try {
                val payload = api.get("auth/me", token)
                session.refresh(payload, token)
                // Drops the result when the session's token changed during the request, so stale
                // data never replaces the current account's catalog.
                if (session.current()?.token != token) return@launch
                apply(payload)
                if (!disposed) renderList()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!disposed)
                    // The retry button simply runs load again with whatever token is current then.
                    fail(NetworkErrors.message(error)) { load() }
            }
        }
    }

    /**
     * Clearing creating, editing and coding here is what makes every path back to the list leave
     * the form and code states.
     */
    private fun renderList() {
        creating = false
        editing = null
        coding = false
        timerJob?.cancel()
        codeField = null
        codeNotice = null
        val content = ui.column()
        content.gravity = Gravity.CENTER_HORIZONTAL
        val wordmark = ImageView(activity)
        wordmark.setImageResource(TvBrand.wordmark(activity))
        wordmark.scaleType = ImageView.ScaleType.FIT_CENTER
        wordmark.contentDescription = "نمایش"
        content.addView(wordmark, ui.lp(100, 28))
        content.addView(
            ui.text(
                if (managing) "هر پروفایل، دنیای خودش" else "چه کسی تماشا می‌کند؟",
                28f,
                lounge.ivory,
                true
            ).apply { gravity = Gravity.CENTER },
            ui.lp(-1, -2).apply { topMargin = ui.dp(20) }
        )
        content.addView(
            ui.text(
                if (managing) "برای ویرایش، پروفایل را انتخاب کنید." else "پروفایل خودتان را انتخاب کنید و به داستان بعدی بروید.",
                12f,
                lounge.muted
            ).apply { gravity = Gravity.CENTER },
            ui.lp(-1, -2)
                .apply { topMargin = ui.dp(8); bottomMargin = ui.dp(26) }
        )
        val grid = ui.row()
        grid.gravity = Gravity.CENTER
        var firstCard: LinearLayout? = null
        var activeCard: LinearLayout? = null
        for (profile in catalog.profiles) {
            // Only the profile whose id matches the gate's profileId counts as active and gets the
            // highlighted panel.
            val active = profile.id == catalog.gate.profileId
            val card = ui.column()
            card.id = View.generateViewId()
            card.gravity = Gravity.CENTER_HORIZONTAL
            card.setPadding(ui.dp(12), ui.dp(14), ui.dp(12), ui.dp(12))
            card.background = lounge.panel(active)
            card.isFocusable = true
            card.isFocusableInTouchMode = true
            card.isClickable = true
            val audience =
                profile.label.ifBlank { profile.ceiling }
            val state =
                if (active) "، پروفایل فعال" else ""
            card.contentDescription = "${profile.name}، $audience$state"
            card.setOnClickListener { if (managing) edit(profile) else activate(profile) }
            card.addView(profileImage(profile.avatar, profile.name, profile.avatarKey), ui.lp(88, 88))
            card.addView(
                ui.text(profile.name, 15f, lounge.ivory, true).apply {
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                },
                ui.lp(-1, 24).apply { topMargin = ui.dp(10) }
            )
            // In manage mode the caption becomes an edit hint instead of the audience text.
            val caption = if (managing) "ویرایش پروفایل" else profile.label.ifBlank { profile.ceiling }
            card.addView(
                ui.text(caption, 10f, lounge.muted).apply { gravity = Gravity.CENTER; maxLines = 1 },
                ui.lp(-1, 20)
            )
            // Active wins over primary, so an active primary profile shows only the watching
            // badge, and other profiles get an empty line that keeps card heights equal.
            val badge =
                if (active) "در حال تماشا"
                else if (profile.primary)
                    "پروفایل اصلی"
                else {
                    ""
                }
            card.addView(
                ui.text(badge, 9f, lounge.copper).apply { gravity = Gravity.CENTER },
                ui.lp(-1, 18)
            )
            focusCard(card, active)
            if (firstCard == null) firstCard = card
            if (active) activeCard = card
            grid.addView(card, ui.lp(128, -2).apply { marginEnd = ui.dp(12) })
        }
        // The add tile appears only below five profiles. With 4 profiles it is shown, with 5 it is
        // not.
        if (
            catalog.profiles.size < 5
        ) {
            val add = ui.column()
            add.id = View.generateViewId()
            add.gravity = Gravity.CENTER
            add.isFocusable = true
            add.isFocusableInTouchMode = true
            add.isClickable = true
            add.contentDescription = "افزودن پروفایل جدید"
            add.background = lounge.panel()
            add.setOnClickListener { create() }
            add.addView(
                ui.text("+", 40f, lounge.muted).apply { gravity = Gravity.CENTER },
                ui.lp(72, 88)
            )
            add.addView(
                ui.text("پروفایل جدید", 12f, lounge.muted).apply { gravity = Gravity.CENTER },
                ui.lp(-1, 30)
            )
            focusCard(add)
            grid.addView(add, ui.lp(112, 188))
            // With no profiles the add tile is the first card, so it receives the initial focus.
            if (firstCard == null) firstCard = add
        }
        val scroll = HorizontalScrollView(activity)
        scroll.isHorizontalScrollBarEnabled = false
        scroll.isFocusable = false
        scroll.clipToPadding = false
        scroll.clipChildren = false
        scroll.setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(6))
        scroll.addView(grid)
        content.addView(scroll, ui.lp(-2, -2))
        val actions = ui.row()
        actions.gravity = Gravity.CENTER
        actions.addView(
            lounge.button(
                if (managing)
                    "پایان ویرایش"
                else {
                    "مدیریت پروفایل‌ها"
                },
                "people"
            ) { managing = !managing; renderList() },
            ui.lp(168, 38).apply { marginEnd = ui.dp(10) }
        )
        // The back button is offered only when choosing a profile is not required, the same rule
        // back() uses.
        if (!(previewCatalog?.gate?.chooseProfile ?: session.needsProfileChoice()))
            actions.addView(
                lounge.button("بازگشت", "back") { onCancel() },
                ui.lp(110, 38).apply { marginEnd = ui.dp(10) })
        actions.addView(
            lounge.button(
                "خروج از حساب"
            ) { logout() },
            ui.lp(132, 38)
        )
        content.addView(
            actions,
            ui.lp(-1, -2)
                .apply { topMargin = ui.dp(24) })
        content.addView(
            ui.text(
                "انتخاب شما فقط برای همین تلویزیون ذخیره می‌شود",
                10f,
                lounge.muted
            ).apply { gravity = Gravity.CENTER },
            ui.lp(-1, -2).apply { topMargin = ui.dp(16) }
        )
        // Focus lands on the active profile, otherwise on the first card or add tile.
        page(
            content,
            activeCard ?: firstCard
        )
    }

    /**
     * A card marked selected keeps its highlighted panel after focus leaves. A focused card is
     * scaled to 1.035 and asks its parents to scroll it fully into view, which moves the
     * horizontal strip along with D-pad focus.
     */
    private fun focusCard(card: View, selected: Boolean = false) {
        card.setOnFocusChangeListener { _, focused ->
            card.background = lounge.panel(selected || focused, focused)
            card.animate().scaleX(
                if (focused) 1.035f
                else
                    1f
            ).scaleY(if (focused) 1.035f else 1f)
                .setDuration(150).start()
            if (focused)
                card.requestRectangleOnScreen(
                    Rect(
                        0, 0,
                        card.width, card.height
                    ), true
                )
        }
    }

    /**
     * The age starts at the first option from the catalog, or "G" when the catalog has none.
     */
    private fun create() {
        editing = null
        creating = true
        draftName = ""
        draftAvatar = "face-01"
        draftAge = catalog.ages.firstOrNull()?.first ?: "G"
        renderForm()
    }

    /**
     * A profile with a blank avatar key starts on face-01 so one grid tile is always marked.
     */
    private fun edit(profile: ViewingProfileOption) {
        editing = profile
        creating = false
        draftName = profile.name
        draftAvatar =
            if (profile.avatarKey.isBlank())
                "face-01"
            else
                profile.avatarKey
        draftAge = profile.ceiling
        renderForm()
    }

    /**
     * Rebuilds the whole form from the draft fields. Tile and age clicks save the typed name into
     * draftName first, so nothing typed is lost. avatarFocus is true after picking an avatar so
     * focus returns to the chosen tile, falling back to the name field.
     */
    private fun renderForm(avatarFocus: Boolean = false) {
        val content = ui.column()
        content.addView(
            ui.text(
                if (editing == null) "پروفایل جدید" else "ویرایش پروفایل",
                24f,
                Color.WHITE,
                true
            )
        )
        val name = EditText(activity)
        name.setText(draftName)
        name.hint = "نام"
        name.textSize = 16f
        name.isSingleLine = true
        // Names are cut at 20 characters as they are typed.
        name.filters = arrayOf(InputFilter.LengthFilter(20))
        name.setTextColor(ui.foreground)
        name.setHintTextColor(ui.muted)
        name.background = lounge.panel()
        name.setPadding(ui.dp(14), 0, ui.dp(14), 0)
        content.addView(name, ui.lp(280, 42).apply { topMargin = ui.dp(16) })
        // Tile of the currently chosen avatar, focused after picking one
        var selected: FrameLayout? = null
        // A primary profile gets no avatar grid, only its current image, so draftAvatar stays as
        // edit() set it.
        if (editing?.primary == true) {
            content.addView(
                profileImage(
                    editing?.avatar ?: "",
                    draftName,
                    draftAvatar
                ),
                ui.lp(80, 80).apply { topMargin = ui.dp(14) })
            content.addView(
                ui.text("عکس پروفایل اصلی از حساب سایت دریافت می‌شود.", 11f, lounge.muted),
                ui.lp(-1, -2).apply { topMargin = ui.dp(8) })
        } else {
            content.addView(
                ui.text("تصویر پروفایل", 12f, lounge.muted),
                ui.lp(-2, -2).apply { topMargin = ui.dp(16) })
            val avatars = ui.column()
            // Two rows of eight give keys face-01 to face-16. index = row * 8 + column + 1, for
            // example row 1, column 2 gives 11, which is face-11.
            for (row in 0 until 2) {
                val line = ui.row()
                for (column in 0 until 8) {
                    val index = row * 8 + column + 1; val avatar =
                        String.format(
                            Locale.ROOT, "face-%02d", index
                        )
                    val tile = profileImage("", "تصویر ${ui.fa(index)}", avatar)
                    tile.id = View.generateViewId(); tile.isFocusable = true; tile.isFocusableInTouchMode =
                        true; tile.isClickable = true
                    tile.contentDescription = "تصویر پروفایل ${ui.fa(index)}"
                    // The copper outline marks the draft's avatar. It is drawn as a foreground so
                    // it sits over the loaded image.
                    tile.foreground = if (avatar == draftAvatar) ui.shape(0, lounge.copper, 14) else null
                    tile.setOnClickListener { draftName = name.text.toString(); draftAvatar = avatar; renderForm(true) }
                    // White while focused. Otherwise copper for the chosen tile, and the other
                    // tiles get a colour value of 0 for the outline.
                    tile.setOnFocusChangeListener { _, focused ->
                        tile.foreground = ui.shape(
                            0, if (focused) Color.WHITE else if (avatar == draftAvatar) lounge.copper else 0, 14
                        )
                    }
                    if (avatar == draftAvatar) selected = tile
                    line.addView(tile, ui.lp(56, 56).apply { marginEnd = ui.dp(10) })
                }
                avatars.addView(line, ui.lp(-2, -2).apply { topMargin = ui.dp(10) })
            }
            content.addView(avatars)
        }
        content.addView(
            ui.text(
                "سقف سنی", 12f, ui.muted
            ), ui.lp(-2, -2).apply { topMargin = ui.dp(16) })
        val ages = ui.row()
        // Each age option is a (code, label) pair. The button whose code equals draftAge is drawn
        // selected.
        for ((code, label) in catalog.ages) {
            ages.addView(
                ui.action(label, null, code == draftAge) {
                    draftName = name.text.toString(); draftAge = code; renderForm()
                }, ui.lp(-2, 34).apply { marginEnd = ui.dp(8) }
            )
        }
        val ageScroll = HorizontalScrollView(activity); ageScroll.isHorizontalScrollBarEnabled =
            false; ageScroll.addView(ages)
        content.addView(ageScroll, ui.lp(-1, -2).apply { topMargin = ui.dp(8) })
        val buttons = ui.row()
        buttons.setPadding(0, ui.dp(18), 0, 0)
        buttons.addView(
            ui.action("ذخیره", null, true) {
                // The name is trimmed before the length check. For example " A " becomes "A",
                // length 1, and is rejected with a toast instead of being sent.
                draftName = name.text.toString().trim()
                if (
                    draftName.length < 2
                )
                    toast("نام حداقل دو حرف باشد.")
                else
                    save()
            },
            ui.lp(-2, 36).apply { marginEnd = ui.dp(8) }
        )
        buttons.addView(
            ui.action("انصراف") { back() },
            ui.lp(-2, 36)
        )
        // Only an existing non-primary profile can be deleted, so new and primary profiles get no
        // delete button.
        editing?.takeIf { !it.primary }?.let { profile ->
            buttons.addView(
                lounge.button(
                    "حذف پروفایل"
                ) { confirmRemove(profile) },
                ui.lp(128, 36).apply { setMarginStart(ui.dp(16)) })
        }
        content.addView(buttons)
        val panel = ui.column()
        panel.background = lounge.panel()
        panel.setPadding(ui.dp(28), ui.dp(24), ui.dp(28), ui.dp(24))
        panel.addView(content, ui.lp(-1, -2))
        val wrapper = ui.column()
        wrapper.gravity = Gravity.CENTER_HORIZONTAL
        // The panel is the screen width in density-independent units minus 156, capped at 640. For
        // example 960 - 156 = 804, which becomes 640.
        wrapper.addView(panel, ui.lp((activity.resources.displayMetrics.widthPixels / activity.resources.displayMetrics.density - 156).toInt().coerceAtMost(640), -2))
        page(wrapper, if (avatarFocus) selected ?: name else name)
    }

    private fun save() {
        // editing is read once, before the request starts. A null profile means create with POST
        // profiles, otherwise PATCH on that profile's id.
        val profile = editing; attempt({ code ->
            val body =
                coded(
                    code
                )
                    .put("name", draftName).put("avatar_key", draftAvatar)
                    .put("age_ceiling", draftAge)
            if (profile == null) api.post("profiles", body, bearer()) else api.patch(
                "profiles/${profile.id}",
                body, bearer()
            )
        }) {
            // The server's reply replaces the catalog and saves its gate before the list is
            // redrawn.
            apply(it); renderList()
        }
    }

    private fun activate(profile: ViewingProfileOption) {
        // On success the returned catalog is applied and onDone hands control back.
        attempt({ code -> api.post("profiles/${profile.id}/activate", coded(code), bearer()) }) {
            apply(it); onDone()
        }
    }

    private fun remove(profile: ViewingProfileOption) {
        // The code is sent in the DELETE body, built the same way as for the other calls.
        attempt({ code -> api.delete("profiles/${profile.id}", bearer(), coded(code)) }) {
            apply(
                it
            ); renderList()
        }
    }

    private fun logout() {
        // The local session is cleared only after the server accepts the logout.
        attempt({ code -> api.post("auth/logout", coded(code), bearer()) }) {
            session.clear();
            onDone()
        }
    }

    /**
     * Common path for every profile request. It does nothing while busy. In preview it only shows
     * a toast, and without a token it calls onCancel. Otherwise it cancels job, sets busy, dims
     * the code controls and launches attemptRequest with the same arguments, then restarts the
     * resend countdown unless the page was disposed.
     */
    internal fun attempt(
        call: suspend (String?) -> JSONObject, code: String? = null,
        done: (JSONObject) -> Unit,
    ) {
        if (busy)
            return
        if (previewCatalog != null) {
            toast(
                "پیش‌نمایش طراحی؛ حساب شما تغییر نمی‌کند."
            )
            return
        }
        val token = session.current()?.token
        if (token.isNullOrBlank())
            return onCancel()
        // On the code screen the notice also switches to a checking message while the request
        // runs.
        job?.cancel(); busy = true; codeControls.forEach { it.alpha = .55f }; if (coding) codeNotice?.setText("در حال بررسی کد…")
        job = scope.launch {
            attemptRequest(call, code, done)
            if (!disposed) startResendTimer()
        }
    }

    /**
     * Switches to the verification screen. It sets coding, stores submit and refills codeControls
     * with the field, confirm, back, resend and all twelve keypad keys. The left pane holds the
     * prompt, masked number, field and notice, and the right pane holds the keypad. It ends by
     * focusing the field and starting the resend countdown.
     */
    internal fun renderCode(message: String?, submit: (String) -> Unit) {
        coding = true; codeSubmit = submit; codeControls.clear()
        val shell = ui.row(); shell.background = lounge.panel(); shell.gravity = Gravity.CENTER_VERTICAL
        val request = ui.column(); request.setPadding(ui.dp(28), ui.dp(24), ui.dp(28), ui.dp(24))
        request.addView(ui.text("حفاظت از پروفایل‌ها", 10f, lounge.copper, true))
        request.addView(ui.text("تأیید صاحب حساب", 25f, lounge.ivory, true), ui.lp(-1, -2).apply { topMargin = ui.dp(12) })
        request.addView(ui.text("برای ادامه، کد چهاررقمی پیامک‌شده را وارد کنید.", 12f, lounge.muted), ui.lp(-1, -2).apply { topMargin = ui.dp(10) })
        // Only the last four characters of the account mobile are shown. Without a session the
        // value is empty.
        val tail = previewCatalog?.let { "۰۹۰۱" } ?: (session.current()?.mobile.orEmpty().takeLast(4))
        request.addView(ui.text("شماره حساب با پایان ${ui.fa(tail)}", 11f, lounge.copper), ui.lp(-1, -2).apply { topMargin = ui.dp(8) })
        val field = OtpCodeField(activity); codeField = field; codeControls += field
        request.addView(field, ui.lp(-1, 58).apply { topMargin = ui.dp(20) })
        // A polite live region, so screen readers announce each new notice without the user moving
        // focus.
        val notice = ui.text(message.orEmpty(), 11f, 0xffffac91.toInt()).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE; maxLines = 2
        }
        codeNotice = notice
        request.addView(notice, ui.lp(-1, 38).apply { topMargin = ui.dp(10) })
        val confirm = ui.action("تأیید و ادامه", null, true) { submitCode() }
        codeControls += confirm
        request.addView(confirm, ui.lp(-1, 42))
        val actionRow = ui.row()
        val back = lounge.button("بازگشت") { this@ProfilePickerPage.back() }
        // Ignored while busy. sendExitCode adds its own cooldown and in-flight checks.
        val resend = lounge.button("ارسال دوباره") { if (!busy) sendExitCode() }
        resendButton = resend
        codeControls += back
        codeControls += resend
        actionRow.addView(back, ui.lp(0, 36).apply { weight = 1f; marginEnd = ui.dp(8) })
        actionRow.addView(resend, ui.lp(0, 36).apply { weight = 1f })
        request.addView(actionRow, ui.lp(-1, -2).apply { topMargin = ui.dp(10) })
        shell.addView(request, ui.lp(0, -2).apply { weight = 1.45f })

        val auth = ui.column(); auth.gravity = Gravity.CENTER_HORIZONTAL
        auth.setPadding(ui.dp(22), ui.dp(24), ui.dp(22), ui.dp(24))
        auth.background = ui.gradient(0xff30251f.toInt(), 0xff1b1c26.toInt(), 16)
        auth.addView(lounge.badge("people"), ui.lp(44, 44))
        auth.addView(ui.text("با خیال راحت تماشا کنید", 14f, lounge.ivory, true).apply { gravity = Gravity.CENTER }, ui.lp(-1, -2).apply { topMargin = ui.dp(12) })
        auth.addView(ui.text("ورود کد با دکمه‌های ریموت", 10f, lounge.muted).apply { gravity = Gravity.CENTER }, ui.lp(-1, -2).apply { topMargin = ui.dp(6) })
        val keys = ArrayList<Button>()
        // Forced left-to-right so the keypad keeps the 1-2-3 order inside the right-to-left page.
        val pad = ui.column(); pad.layoutDirection = View.LAYOUT_DIRECTION_LTR
        // Keys are numbered 0 to 11 row by row. Index 9 is erase, 10 is zero and 11 is submit.
        listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("پاک", "0", "ثبت"))
            .forEach { line ->
                val row = ui.row()
                line.forEachIndexed { index, label ->
                    val key = lounge.button(if (label.length == 1) ui.fa(label) else label) {
                        // Multi-character labels are the erase and submit commands. Every other
                        // label is a digit that is appended.
                        if (!busy) when (label) { "پاک" -> eraseCode(); "ثبت" -> submitCode(); else -> insertCode(label) }
                    }.apply {
                        textSize = if (label.length == 1) 20f else 11f
                        setPadding(0, 0, 0, 0)
                        contentDescription = when (label) { "پاک" -> "پاک کردن یک رقم"; "ثبت" -> "تأیید کد"; else -> "رقم ${ui.fa(label)}" }
                    }
                    keys += key; codeControls += key
                    row.addView(key, ui.lp(0, 42).apply { weight = 1f; if (index < 2) marginEnd = ui.dp(8) })
                }
                pad.addView(row, ui.lp(-1, -2).apply { topMargin = ui.dp(8) })
            }
        auth.addView(pad, ui.lp(-1, -2).apply { topMargin = ui.dp(12) })
        shell.addView(auth, ui.lp(0, -2).apply { weight = 1f })

        // Clicking the field moves focus to the keypad's first key, so the field itself never
        // opens text entry.
        field.setOnClickListener { keys.first().requestFocus() }
        field.nextFocusDownId = confirm.id
        confirm.nextFocusUpId = field.id
        confirm.nextFocusDownId = back.id
        back.nextFocusUpId = confirm.id; resend.nextFocusUpId = confirm.id
        back.nextFocusLeftId = resend.id; resend.nextFocusRightId = back.id
        back.nextFocusDownId = back.id; resend.nextFocusDownId = resend.id
        // The field's left neighbour is key index 2, the "3" key, while confirm and resend lead to
        // index 8, the "9" key.
        listOf(field, confirm, resend).forEach { it.nextFocusLeftId = keys[if (it === field) 2 else 8].id }
        // Left-column keys stop at themselves on left, the top row on up and the bottom row on
        // down. The right column exits right, for example index 5 (the "6" key) goes to the field
        // and index 8 (the "9" key) goes to confirm.
        keys.forEachIndexed { index, key ->
            key.nextFocusLeftId = if (index % 3 == 0) key.id else keys[index - 1].id
            key.nextFocusRightId = if (index % 3 == 2) (if (index < 6) field else confirm).id else keys[index + 1].id
            key.nextFocusUpId = if (index < 3) key.id else keys[index - 3].id
            key.nextFocusDownId = if (index >= 9) key.id else keys[index + 3].id
        }
        // Only key-down events are handled. Down goes to confirm, while left and center go to the
        // "3" key. Other keys pass through.
        field.setOnKeyListener { _, code, event ->
            if (event.action != KeyEvent.ACTION_DOWN) false
            else when (code) {
                KeyEvent.KEYCODE_DPAD_DOWN -> { confirm.requestFocus(); true }
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER -> { keys[2].requestFocus(); true }
                else -> false
            }
        }

        val wrapper = ui.column(); wrapper.gravity = Gravity.CENTER_HORIZONTAL
        // Same width rule as the form, but capped at 780 for the two-pane layout.
        val width = (activity.resources.displayMetrics.widthPixels / activity.resources.displayMetrics.density - 156).toInt().coerceAtMost(780)
        wrapper.addView(shell, ui.lp(width, -2))
        page(wrapper, field)
        startResendTimer()
    }

    /**
     * Appends only while fewer than four digits are present and clears the invalid mark. It does
     * nothing while busy.
     */
    internal fun insertCode(digit: String) { if (!busy) codeField?.let { if (it.text.length < 4) { it.append(digit); it.invalid = false } } }
    /**
     * Removes the last character if there is one and always clears the invalid mark when not busy.
     */
    internal fun eraseCode() { if (!busy) codeField?.let { if (it.text.length > 0) it.text.delete(it.text.length - 1, it.text.length); it.invalid = false } }

    /**
     * Refused while busy or while a resend is in flight. When LoginDigits.code yields null the
     * field is marked invalid with a message, otherwise the code goes to the stored handler.
     */
    private fun submitCode() {
        if (busy) return
        if (resendJob?.isActive == true) {
            codeNotice?.setText("در حال ارسال کد، کمی صبر کنید…")
            return
        }
        val code =
            LoginDigits.code(
                codeField?.text.toString()
            )
        if (code == null) { codeNotice?.setText("هر چهار رقم کد تأیید را وارد کنید."); codeField?.invalid = true } else codeSubmit?.invoke(code)
    }

    /**
     * Requests a new SMS code. It returns without doing anything while a resend runs, before
     * resendAt, or with no session token.
     */
    internal fun sendExitCode() {
        if (previewCatalog != null) {
            codeNotice?.setText(
                "پیش‌نمایش طراحی؛ پیامکی ارسال نمی‌شود."
            )
            return
        }
        if (resendJob?.isActive == true || SystemClock.elapsedRealtime() < resendAt)
            return
        val token = session.current()?.token ?: return
        codeNotice?.setText(
            "در حال ارسال کد تأیید…"
        )
        resendJob = scope.launch {
            try {
                val response =
                    api.post("profiles/exit-code", JSONObject(), token)
                // The reply is dropped when the page was disposed or the user already left the
                // code screen.
                if (disposed || !coding)
                    return@launch
                // retryAfter is in seconds. For example 90 sets the lock 90 000 ms ahead.
                resendAt = SystemClock.elapsedRealtime() + AuthPayload.retryAfter(response) * 1_000L
                codeNotice?.setText(
                    "کد تأیید ارسال شد. پیامک‌های حساب را بررسی کنید."
                )
                // A fresh code was sent, so any partly typed digits are cleared.
                codeField?.setText("")
                startResendTimer()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!disposed && coding) {
                    // A server-supplied message is shown as it stands, while other failures get
                    // the generic network text.
                    codeNotice?.text = if (error is ApiMessageException) error.message else NetworkErrors.message(error)
                    // A positive retryAfter on an error still starts a cooldown, so a rate-limited
                    // resend cannot be retried at once.
                    if (error is ApiMessageException && error.retryAfter > 0) { resendAt = SystemClock.elapsedRealtime() + error.retryAfter * 1_000L; startResendTimer() }
                }
            }
        }
    }

    /**
     * Runs while the code screen is shown and not disposed. Remaining milliseconds are rounded up
     * to whole seconds, so 1500 ms gives (1500 + 999) / 1000 = 2 and 1 ms gives 1, while a past
     * resendAt gives 0. The label and alpha update every 250 ms, and the loop ends at 0 with the
     * button fully opaque unless busy.
     */
    internal fun startResendTimer() {
        timerJob?.cancel()
        timerJob = scope.launch {
            while (!disposed && coding) {
                val seconds = ((resendAt - SystemClock.elapsedRealtime() + 999L) / 1_000L).coerceAtLeast(0L)
                resendButton?.text = if (seconds > 0L) "ارسال دوباره (${ui.fa(seconds)})" else "ارسال دوباره"
                resendButton?.alpha = if (seconds <= 0L && !busy) 1f else .5f
                if (
                    seconds == 0L
                )
                    break
                delay(250)
            }
        }
    }

    private fun apply(payload: JSONObject) {
        // The gate is saved to the session each time, which keeps needsProfileChoice in step with
        // the catalog.
        catalog = AuthPayload.viewingCatalog(payload); session.saveGate(catalog.gate)
    }

    private fun coded(
        code: String?,
    ) = JSONObject().apply { if (!code.isNullOrBlank()) put("code", code) }

    /**
     * Gives an empty string when there is no session.
     */
    private fun bearer() = session.current()?.token.orEmpty()
    /**
     * The first letter of the name sits under the image as a fallback. The image view is stacked
     * above it and filled by imageLoader. Clipping to the rounded background outline rounds both.
     * Neither child is read by accessibility services, so the caller's contentDescription speaks
     * for the tile.
     */
    private fun profileImage(url: String, name: String, key: String) =
        FrameLayout(activity)
            .apply {
                background =
                    ui.shape(
                        0xff242630.toInt(),
                        0x25ffffff, 14
                    )
                clipToOutline = true
                outlineProvider = ViewOutlineProvider.BACKGROUND
                addView(
                    ui.text(
                        name.take(1), 30f, lounge.copper, true
                    ).apply { gravity = Gravity.CENTER; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO },
                    FrameLayout.LayoutParams(-1, -1)
                )
                addView(
                    ImageView(activity).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO; imageLoader(
                        this, url, key
                    )
                    }, FrameLayout.LayoutParams(-1, -1)
                )
            }

    /**
     * The keep button redraws the form from the unchanged drafts. It is added last, so it is the
     * panel's last child and gets focus, which keeps an accidental confirm away.
     */
    private fun confirmRemove(profile: ViewingProfileOption) {
        val remove = lounge.button("حذف پروفایل") {
            this@ProfilePickerPage.remove(
                profile
            )
        }
        val panel = lounge.message(
            "حذف ${profile.name}؟",
            "این پروفایل از حساب شما حذف می‌شود.", "people", remove
        )
        val cancel = lounge.button("نگه داشتن پروفایل") { renderForm() }
        panel.addView(cancel, ui.lp(180, 38).apply { topMargin = ui.dp(10) })
        page(
            panel, panel.getChildAt(panel.childCount - 1)
        )
    }

    /**
     * Replaces the activity's whole content view each time. It builds a right-to-left padded root,
     * a fill-viewport scroll view centring the content, and the navigation shell with the
     * "account" section. The focus request is posted so it runs after the new views are attached.
     */
    private fun page(content: View, focus: View?) {
        val wrapper =
            ProfilePickerRoot(this, activity)
                .apply {
                    orientation =
                        LinearLayout.VERTICAL
                    layoutDirection = View.LAYOUT_DIRECTION_RTL; background =
                    lounge.background(); setPadding(
                        ui.dp(36),
                        ui.dp(28), ui.dp(36), ui.dp(28)
                    )
                }
        val scroll = ScrollView(activity).apply {
            isVerticalScrollBarEnabled =
                false; isFillViewport = true; isFocusable =
                false; clipToPadding = false
        }
        val center = ui.column(); center.gravity = Gravity.CENTER; center.addView(content, ui.lp(-1, -2)); scroll.addView(
            center,
            FrameLayout.LayoutParams(
                -1, -2
            )
        )
        wrapper.addView(scroll, ui.lp(-1, -1))
        activity.setContentView(TvNavigationShell(activity, wrapper, "account", onNav))
        focus?.post { focus.requestFocus() }
    }

    /**
     * Error page whose single action is the given retry.
     */
    private fun fail(message: String, retry: () -> Unit) {
        val result =
            ui.column()
        result.addView(ui.text(message, 15f, Color.WHITE))
        result.addView(
            ui.action("تلاش دوباره", null, true, retry),
            ui.lp(-2, 36).apply { topMargin = ui.dp(12) })
        page(result, null)
    }

    /**
     * Long toast, used for validation and preview notices.
     */
    internal fun toast(message: String) = Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
}
