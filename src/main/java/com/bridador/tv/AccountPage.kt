/*
 * Builds and drives the TV account screen. It shows a header with avatar, name, mobile, follower
 * count and profile and logout controls, a 30-day activity panel with a chart, shortcut cards, an
 * insights card, and an error and retry footer. show() constructs every view, fills the lateinit
 * fields, wires an explicit D-pad focus chain and installs the content in TvNavigationShell. It
 * then either paints canned preview data or starts load() and loadInsights(). paintSummary,
 * paintIdentity and fail rewrite those fields, so they must only run after show() has built them.
 * dispose() cancels both jobs, and coroutines skip view updates once the page is disposed.
 */
package com.bridador.tv

import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * preview skips the stored-account lookup and every network call, disables the logout and profile
 * actions, and paints sample data chosen by previewState ("error", "empty", "sparse", "long" or
 * anything else). initialSection picks which card first takes focus.
 */
class AccountPage(
    private val activity: ComponentActivity,
    private val scope: CoroutineScope,
    private val api: Api,
    private val session: AuthSession,
    private val onDone: () -> Unit,
    private val onWatchlist: () -> Unit,
    private val onNotifications: () -> Unit,
    private val onHistory: () -> Unit,
    private val onRequests: () -> Unit,
    private val onNav: (String) -> Unit,
    private val preview: Boolean = false,
    private val previewState: String = "default",
    private val initialSection: String = "watchlist",
    private val onProfiles: () -> Unit = {}
) {
    private val ui = TvUi(activity)
    private val ivory = ui.foreground
    private val secondary = ui.muted
    // Job of the current account load. load() cancels it before starting a new one, so only the
    // latest request can paint.
    private var request: Job? = null
    // Set while a sign-out is running, so repeated clicks on the logout button start only one
    // logout.
    private var busy = false
    // Set by dispose() and checked by coroutines after they resume, so a late response never
    // touches views of a page that is gone.
    private var disposed = false

    private lateinit var photo: ImageView
    private lateinit var initial: TextView
    private lateinit var nameView: TextView
    private lateinit var mobileView: TextView
    private lateinit var watchValue: TextView
    private lateinit var watchUnit: TextView
    private lateinit var daysValue: TextView
    private lateinit var followersValue: TextView
    private lateinit var bookmarksValue: TextView
    private lateinit var alertsValue: TextView
    private lateinit var chartHost: LinearLayout
    private lateinit var errorLine: TextView
    private lateinit var retry: Button
    private lateinit var logoutButton: Button
    private lateinit var profilesValue: TextView
    private lateinit var profilesCard: LinearLayout
    private lateinit var profileMark: ImageView
    private lateinit var backButton: Button
    private lateinit var bookmarksCard: LinearLayout
    private lateinit var alertsCard: LinearLayout
    private lateinit var historyCard: LinearLayout
    private lateinit var requestCard: LinearLayout
    private lateinit var insightsCard: ViewerInsightsCard
    private var insightsRequest: Job? = null
    // The currently open share sheet, kept so a new share replaces it and dispose() can close it.
    private var shareSheet: ViewerTasteShareSheet? = null

    fun show() {
        // In preview the stored account is ignored, so the header starts from the profile name and
        // avatar alone.
        val stored = if (preview) null else session.current()

        val content = ui.column().apply {
            // RTL direction makes rows lay out from the right. marginEnd and the left and right
            // focus links below therefore refer to mirrored sides.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            background = ui.gradient(0xFF18151A.toInt(), ui.ink, 0)
        }
        val scrollView = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            isFocusable = false
            clipToPadding = false
        }
        val page = ui.column().apply {
            setPadding(ui.dp(32), ui.dp(24), ui.dp(32), ui.dp(24))
        }
        val titleRow = ui.row()
        titleRow.addView(ui.column().apply {
            addView(ui.text("حساب من", 23f, ivory, true))
            addView(ui.text("دنیای شخصی شما در نمایش", 11f, secondary), ui.lp(-2, -2).apply {
                topMargin = ui.dp(5)
            })
        }, ui.lp(0, -2).apply { weight = 1f })
        backButton = ui.action("بازگشت", "back") { onDone() }
        titleRow.addView(backButton, ui.lp(105, 36))
        page.addView(titleRow)

        // Profile name and avatar win over the account username and avatar. See accountIdentity at
        // the end of the file.
        val stableIdentity = accountIdentity(
            stored?.username.orEmpty(),
            stored?.avatar.orEmpty(),
            session.profileName(),
            session.profileAvatar()
        )
        // header() also assigns nameView, mobileView, followersValue, logoutButton, profilesCard,
        // photo and initial. It must run before the focus wiring and before any painter uses those
        // fields.
        page.addView(header(stableIdentity.name, stored?.mobile ?: "", stableIdentity.image), ui.lp(-1, 124).apply {
            topMargin = ui.dp(18)
        })

        val activityRow = ui.row().apply { gravity = Gravity.TOP }
        // Weights 1.65 and 1 split the row, so the activity panel gets 1.65 / 2.65, about 62% of
        // the width, and the shortcut column the rest.
        activityRow.addView(activityPanel(), ui.lp(0, 240).apply {
            weight = 1.65f
            marginEnd = ui.dp(14)
        })
        val quickColumn = ui.column()
        // shortcut() returns both the value label and the card. also stores them in fields for
        // painting and focus, and let adds the card to the column.
        shortcut("لیست تماشای من", "انتخاب‌های شما برای تماشای بعدی", "bookmark", true, onWatchlist).also {
            bookmarksValue = it.value
            bookmarksCard = it.card
        }.let { quickColumn.addView(it.card, ui.lp(-1, 113)) }
        shortcut("اعلان‌ها", "خبرهای تازه، مخصوص شما", "bell", false, onNotifications).also {
            alertsValue = it.value
            alertsCard = it.card
        }.let { quickColumn.addView(it.card, ui.lp(-1, 113).apply { topMargin = ui.dp(14) }) }
        activityRow.addView(quickColumn, ui.lp(0, -2).apply { weight = 1f })
        page.addView(activityRow, ui.lp(-1, -2).apply { topMargin = ui.dp(16) })

        insightsCard = ViewerInsightsCard(
            activity,
            { shareSheet?.dismiss()
                val sheet = ViewerTasteShareSheet(activity, scope, api, session)
                sheet.show()
                shareSheet = sheet },
            { loadInsights() }
        )
        page.addView(insightsCard, ui.lp(-1, -2).apply {
            topMargin = ui.dp(16)
        })

        val userListsButton = ui.action("لیست‌های من · ساخت و مدیریت", "lists") {
            onNav("my-lists")
        }.apply { tag = "account-user-lists" }
        page.addView(userListsButton, ui.lp(-1, 42).apply { topMargin = ui.dp(14) })

        val shortcutRow = ui.row().apply { gravity = Gravity.TOP }
        shortcut("تاریخچه تماشا", "فیلم و سریال‌های ۳۰ روز گذشته", "clock", false, onHistory).also {
            // These two cards get fixed value text here, because paintSummary and fail only
            // rewrite the bookmark and alert values.
            it.value.text = "ادامه از همان‌جا"
            historyCard = it.card
        }.let {
            shortcutRow.addView(it.card, ui.lp(0, 113).apply {
                weight = 1f
                marginEnd = ui.dp(14)
            })
        }
        shortcut("درخواست فیلم و سریال", "عنوان دلخواهتان را به ما پیشنهاد کنید", "movies", true, onRequests).also {
            it.value.text = "ثبت درخواست تازه"
            requestCard = it.card
        }.let { shortcutRow.addView(it.card, ui.lp(0, 113).apply { weight = 1f }) }
        page.addView(shortcutRow, ui.lp(-1, -2).apply { topMargin = ui.dp(14) })

        errorLine = ui.text("", 11f, 0xFFFFAC91.toInt()).apply { visibility = View.GONE }
        page.addView(errorLine, ui.lp(-1, -2).apply { topMargin = ui.dp(8) })
        // In preview, retry rebuilds the whole page through show(). Otherwise it re-runs only the
        // account load, not insights.
        retry = ui.action("تلاش دوباره", null, true) { if (preview) show() else load() }.apply {
            visibility = View.GONE
        }
        page.addView(retry, ui.lp(148, 36).apply { topMargin = ui.dp(8) })
        page.addView(ui.text("هر بار تماشا، یک داستان تازه", 10f, 0xFF74757F.toInt()).apply {
            gravity = Gravity.CENTER
        }, ui.lp(-1, -2).apply { topMargin = ui.dp(16) })
        scrollView.addView(page, FrameLayout.LayoutParams(-1, -2))
        content.addView(scrollView, ui.lp(-1, -1))

        // Explicit D-pad order between header, cards and footer.
        backButton.nextFocusDownId = profilesCard.id
        // Links run in both directions, so pressing Up retraces each Down step. Every view named
        // here must already exist, which is why this block comes after all cards are built.
        profilesCard.nextFocusUpId = backButton.id
        profilesCard.nextFocusDownId = logoutButton.id
        logoutButton.nextFocusUpId = profilesCard.id
        logoutButton.nextFocusDownId = bookmarksCard.id
        bookmarksCard.nextFocusUpId = logoutButton.id
        bookmarksCard.nextFocusDownId = alertsCard.id
        alertsCard.nextFocusUpId = bookmarksCard.id
        alertsCard.nextFocusDownId = insightsCard.id
        insightsCard.nextFocusUpId = alertsCard.id
        insightsCard.nextFocusDownId = userListsButton.id
        userListsButton.nextFocusUpId = insightsCard.id
        userListsButton.nextFocusDownId = historyCard.id
        historyCard.nextFocusUpId = userListsButton.id
        requestCard.nextFocusUpId = userListsButton.id
        // Under RTL the history card was added first and sits on the right. Left from history
        // reaches the request card, and Right from the request card comes back.
        historyCard.nextFocusLeftId = requestCard.id
        requestCard.nextFocusRightId = historyCard.id
        // The page starts in the no-error state, so Down from the bottom cards goes nowhere
        // instead of to the hidden retry button.
        setFooterFocus(false)

        activity.setContentView(TvNavigationShell(activity, content, "account", onNav))
        // post defers the focus request until after setContentView has attached the layout. An
        // unknown initialSection falls back to the bookmarks card.
        bookmarksCard.post {
            when (initialSection) {
                "profiles" -> profilesCard
                "notifications" -> alertsCard
                "history" -> historyCard
                "requests" -> requestCard
                else -> bookmarksCard
            }.requestFocus()
        }

        if (preview) {
            nameView.text = if (previewState == "long") "علی رضایی، همراه همیشگی دنیای فیلم و سریال نمایش" else "علی رضایی"
            mobileView.text = "پیش‌نمایش طراحی"
            // Thirty daily minute values, where zeros stand for inactive days. The default preview
            // sums them to 907 minutes and counts 24 non-zero days. Each point's label ends with
            // the day number padded to two digits, so day 1 becomes 01.
            val samples = listOf(12, 0, 35, 48, 20, 0, 65, 40, 18, 27, 54, 0, 16, 32, 72, 45, 0, 24, 38, 60, 22, 0, 15, 46, 30, 68, 25, 0, 42, 53)
            val points = samples.mapIndexed { index, value ->
                WatchTrend.Point("۱۴۰۵/۰۸/${(index + 1).toString().padStart(2, '0')}", value.toDouble())
            }
            when (previewState) {
                "error" -> fail("ارتباط برقرار نشد. دوباره تلاش کنید.")
                "empty" -> paintSummary(AccountSummary(0, 0, 0, 0, 0, emptyList()))
                "sparse" -> paintSummary(AccountSummary(17, 1, 16, 16, 33, listOf(WatchTrend.Point("۱۴۰۵/۰۸/۰۱", 17.0))))
                else -> paintSummary(AccountSummary(samples.sum(), samples.count { it > 0 }, 16, 24, 3, points))
            }
        } else {
            load()
            loadInsights()
        }
    }

    fun dispose() {
        // disposed is set before cancelling, so a coroutine that still resumes sees it and skips
        // its view updates. The isInitialized guard lets dispose() run even if show() never built
        // the insights card.
        disposed = true
        request?.cancel()
        insightsRequest?.cancel()
        if (::insightsCard.isInitialized) insightsCard.dispose()
        shareSheet?.dismiss()
        shareSheet = null
    }

    private fun loadInsights() {
        // A new call cancels the previous insights request and puts the card back into its loading
        // state. With no session token the card goes straight to its error state.
        insightsRequest?.cancel()
        insightsCard.loading()
        val token = session.current()?.token ?: run {
            insightsCard.error()
            return
        }
        insightsRequest = scope.launch {
            try {
                val response = api.get("account/insights", token)
                val payload = ViewerInsightsPayload.parse(response)
                // The result is shown only if the page is alive and the session token is
                // unchanged, so a sign-out or account switch during the request does not paint
                // stale insights.
                if (!disposed && session.current()?.token == token) insightsCard.show(payload)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a cancelled request is not shown as an insights
                // error.
                throw error
            } catch (_: Exception) {
                if (!disposed && session.current()?.token == token) insightsCard.error()
            }
        }
    }

    // Besides building the header row, this assigns nameView, mobileView, followersValue,
    // logoutButton and profilesCard, and through avatar() it also assigns photo and initial.
    private fun header(name: String, mobile: String, image: String): LinearLayout {
        val header = ui.row().apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(ui.dp(22), ui.dp(18), ui.dp(22), ui.dp(18))
            background = GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT,
                intArrayOf(0xFF30251F.toInt(), 0xFF1D1D25.toInt(), 0xFF191B24.toInt())
                    .map { ui.palette.surface(it) }
                    .toIntArray()
            ).apply {
                setCornerRadius(ui.dp(18).toFloat())
                setStroke(ui.dp(1), 0x25E9C6A0)
            }
        }
        header.addView(avatar(image, name), ui.lp(74, 74))
        header.addView(ui.column().apply {
            setPadding(ui.dp(18), 0, ui.dp(18), 0)
            addView(ui.text("به نمایش خوش آمدید", 10f, 0xFFD9B89A.toInt()))
            // A blank name falls back to a fixed placeholder name, and a long name is cut to one
            // line with an ellipsis.
            addView(ui.text(name.ifBlank { "همراه نمایش" }, 25f, ivory, true).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                nameView = this
            }, ui.lp(-1, -2).apply { topMargin = ui.dp(5) })
            addView(ui.text(ui.fa(mobile), 12f, secondary).apply {
                // The mobile number is laid out left to right so its digits read in order inside
                // the RTL page, while right gravity keeps it aligned with the name.
                textDirection = View.TEXT_DIRECTION_LTR
                gravity = Gravity.RIGHT
                mobileView = this
            }, ui.lp(-1, -2).apply { topMargin = ui.dp(7) })
        }, ui.lp(0, -2).apply { weight = 1f })
        header.addView(ui.column().apply {
            setPadding(ui.dp(18), 0, ui.dp(18), 0)
            addView(ui.text("…", 22f, ivory, true).apply { gravity = Gravity.CENTER }.also {
                followersValue = it
            }, ui.lp(-1, -2))
            addView(ui.text("دنبال‌کننده", 10f, secondary), ui.lp(-2, -2).apply { topMargin = ui.dp(5) })
        })
        header.addView(View(activity).apply { setBackgroundColor(0x1FFFFFFF) }, ui.lp(1, 38).apply {
            marginEnd = ui.dp(22)
        })
        logoutButton = ui.action("خروج از حساب") {
            // In preview the logout button does nothing.
            if (!preview) signOut(logoutButton)
        }
        header.addView(ui.column().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(profileSwitcher().also { profilesCard = it }, ui.lp(-1, 48))
            addView(logoutButton, ui.lp(-1, 30).apply { topMargin = ui.dp(6) })
        }, ui.lp(168, -2))
        return header
    }

    // Builds the watch-time panel and assigns watchValue, watchUnit, daysValue and chartHost. The
    // figures show "…" and the chart a loading line until paintSummary or fail replaces them.
    private fun activityPanel(): LinearLayout {
        val panel = ui.column().apply {
            background = ui.shape(0xFF15171F.toInt(), 0x1CFFFFFF, 18)
            setPadding(ui.dp(20), ui.dp(16), ui.dp(20), ui.dp(8))
        }
        val top = ui.row()
        top.addView(ui.text("تماشای شما", 15f, ivory, true), ui.lp(0, -2).apply { weight = 1f })
        top.addView(ui.text("۳۰ روز گذشته", 10f, secondary).apply {
            background = ui.shape(0xFF23252D.toInt(), 0x15FFFFFF, 20)
            setPadding(ui.dp(10), ui.dp(5), ui.dp(10), ui.dp(5))
        })
        panel.addView(top)

        val figures = ui.row().apply { gravity = Gravity.CENTER_VERTICAL }
        figures.addView(ui.column().apply {
            addView(ui.row().apply {
                gravity = Gravity.BOTTOM
                addView(ui.text("…", 32f, ivory, true).also { watchValue = it })
                addView(ui.text("دقیقه", 11f, secondary).apply {
                    setPadding(ui.dp(5), 0, 0, ui.dp(6))
                    watchUnit = this
                }, ui.lp(-2, -2).apply { marginStart = ui.dp(5) })
            })
            addView(ui.text("زمان تماشا", 10f, secondary), ui.lp(-1, -2).apply { topMargin = ui.dp(4) })
        }, ui.lp(0, -2).apply { weight = 1.6f })
        figures.addView(View(activity).apply {
            setBackgroundColor(0x18FFFFFF)
        }, ui.lp(1, 36).apply { marginEnd = ui.dp(20) })
        figures.addView(ui.column().apply {
            addView(ui.row().apply {
                gravity = Gravity.BOTTOM
                addView(ui.text("…", 27f, ivory, true).also { daysValue = it })
                addView(ui.text("روز", 11f, secondary).apply { setPadding(0, 0, 0, ui.dp(5)) }, ui.lp(-2, -2).apply {
                    marginStart = ui.dp(5)
                })
            })
            addView(ui.text("روزهای فعال", 10f, secondary), ui.lp(-1, -2).apply { topMargin = ui.dp(4) })
        }, ui.lp(0, -2).apply { weight = 1f })
        panel.addView(figures, ui.lp(-1, -2).apply { topMargin = ui.dp(12) })

        chartHost = ui.column().apply {
            contentDescription = "روند زمان تماشا در ۳۰ روز گذشته، به دقیقه"
            addView(ui.text("در حال دریافت روند تماشا…", 12f, secondary).apply { gravity = Gravity.CENTER }, ui.lp(-1, 116))
        }
        panel.addView(chartHost, ui.lp(-1, -2).apply { topMargin = ui.dp(8) })
        return panel
    }

    // The switcher gets a generated id so the focus links in show() can target it. In preview a
    // click does nothing.
    private fun profileSwitcher(): LinearLayout {
        val switcher = ui.row().apply {
            id = View.generateViewId()
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
            setPadding(ui.dp(12), ui.dp(6), ui.dp(12), ui.dp(6))
            background = shortcutBackground(false, false)
            setOnClickListener { if (!preview) onProfiles() }
        }
        switcher.addView(ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageDrawable(ui.icon("kids", 0xFFD9B89A.toInt(), 22))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            // Starts with a generic icon. updateProfileSwitcher replaces it with the profile
            // avatar outside preview when the avatar URL is not blank.
            profileMark = this
        }, ui.lp(24, 24).apply { marginEnd = ui.dp(9) })
        switcher.addView(ui.column().apply {
            addView(ui.text("تغییر پروفایل", 11f, ivory, true))
            addView(ui.text("", 10f, secondary).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                profilesValue = this
            }, ui.lp(-1, -2).apply { topMargin = ui.dp(2) })
        }, ui.lp(0, -2).apply { weight = 1f })
        switcher.addView(ImageView(activity).apply {
            setImageDrawable(ui.icon("back", secondary, 12))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, ui.lp(12, 12).apply { marginStart = ui.dp(5) })
        updateProfileSwitcher()
        switcher.contentDescription = "تغییر پروفایل، ${profilesValue.text}"
        switcher.setOnFocusChangeListener { _, focused -> switcher.background = shortcutBackground(false, focused) }
        return switcher
    }

    private fun updateProfileSwitcher() {
        // Preview shows a fixed sample name. Otherwise a blank profile name becomes a prompt to
        // choose a profile.
        val name = if (preview) "پناه" else session.profileName().ifBlank { "انتخاب پروفایل" }
        profilesValue.text = name
        if (::profilesCard.isInitialized) profilesCard.contentDescription = "تغییر پروفایل، $name"
        // showFace ignores blank URLs, so with no profile avatar the generic icon stays.
        if (!preview && ::profileMark.isInitialized) showFace(session.profileAvatar(), profileMark)
    }

    private fun setFooterFocus(error: Boolean) {
        // In the error state, Down from either bottom card reaches the visible retry button.
        // Otherwise Down points at the card itself, so focus cannot move to the hidden button.
        // retry's Up link is set only when the button is visible.
        historyCard.nextFocusDownId = if (error) retry.id else historyCard.id
        requestCard.nextFocusDownId = if (error) retry.id else requestCard.id
        if (error) retry.nextFocusUpId = requestCard.id
    }

    // Pairs a card with the label whose text changes after loading.
    private data class Shortcut(val value: TextView, val card: LinearLayout)

    // Builds a focusable card with an icon, title, subtitle and a value row. The value starts as
    // "…" for later painting. The card gets a generated id so focus links can target it.
    private fun shortcut(title: String, subtitle: String, icon: String, warm: Boolean, open: () -> Unit): Shortcut {
        val card = ui.column().apply {
            id = View.generateViewId()
            setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(13))
            background = shortcutBackground(warm, false)
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
            contentDescription = title
            setOnClickListener { open() }
        }
        card.addView(ui.row().apply {
            addView(ImageView(activity).apply {
                setImageDrawable(ui.icon(icon, if (warm) 0xFFFFBA91.toInt() else 0xFFB2BCD6.toInt(), 21))
                setPadding(ui.dp(9), ui.dp(9), ui.dp(9), ui.dp(9))
                background = ui.shape(if (warm) 0x26FF9566 else 0x208D9DC3, 0, 12)
            }, ui.lp(38, 38).apply { marginEnd = ui.dp(11) })
            addView(ui.column().apply {
                addView(ui.text(title, 15f, ivory, true).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                })
                addView(ui.text(subtitle, 9f, secondary).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }, ui.lp(-1, -2).apply { topMargin = ui.dp(6) })
            }, ui.lp(0, -2).apply { weight = 1f })
        })
        val value = ui.text("…", 11f, if (warm) 0xFFFFBE9B.toInt() else 0xFFC2CADF.toInt(), true)
        card.addView(ui.row().apply {
            addView(value, ui.lp(0, -2).apply { weight = 1f })
            addView(ui.text("مشاهده", 10f, ivory).apply {
                compoundDrawablePadding = ui.dp(5)
                setCompoundDrawablesRelative(null, null, ui.icon("back", ivory, 14), null)
            })
        }, ui.lp(-1, -2).apply { topMargin = ui.dp(16) })
        card.setOnFocusChangeListener { _, focused ->
            card.background = shortcutBackground(warm, focused)
            card.animate().scaleX(if (focused) 1.025f else 1f).scaleY(if (focused) 1.025f else 1f).setDuration(160).start()
            // Asking for the card's full rectangle makes the enclosing ScrollView scroll so the
            // focused card is fully visible.
            if (focused) card.requestRectangleOnScreen(Rect(0, 0, card.width, card.height), true)
        }
        return Shortcut(value, card)
    }

    // Same shape and focus-stroke rules as the shared panel drawable, with its own cool colour
    // pair. warm picks the warmer pair, and focus switches the stroke from 1 dp border to 2 dp
    // accent.
    private fun shortcutBackground(warm: Boolean, focused: Boolean): GradientDrawable {
        val top = if (warm) 0xFF352720.toInt() else 0xFF232936.toInt()
        val bottom = if (warm) 0xFF211E20.toInt() else 0xFF191C26.toInt()
        return GradientDrawable(
            GradientDrawable.Orientation.TR_BL,
            intArrayOf(top, bottom).map { ui.palette.surface(it) }.toIntArray()
        ).apply {
            setCornerRadius(ui.dp(16).toFloat())
            setStroke(ui.dp(if (focused) 2 else 1), if (focused) ui.accent else ui.border)
        }
    }

    private fun load() {
        // Cancels the previous load, so a retry never races an older request. A missing or blank
        // token goes straight to the error state with a sign-in message.
        request?.cancel()
        val token = session.current()?.token
        if (token.isNullOrBlank()) {
            fail("برای دیدن آمار حساب وارد شوید.")
            return
        }
        // Hides any earlier error and restores the normal focus links before the new request
        // starts.
        retry.visibility = View.GONE
        errorLine.visibility = View.GONE
        setFooterFocus(false)
        request = scope.launch {
            // A failed profile fetch yields null and does not stop the summary load. A successful
            // one refreshes the session account.
            val profileResponse = runCatching { api.get("auth/me", token) }.getOrNull()
            val profile = profileResponse?.let { session.refresh(it, token) }
            // If the session token changed while waiting, for example after a sign-out, the whole
            // load is dropped.
            if (session.current()?.token != token) return@launch
            if (profileResponse != null) session.saveGate(AuthPayload.viewing(profileResponse))
            // A missing data object makes summary() return null. checkNotNull turns that into a
            // failure, so it reaches fail() like a network error.
            val result = runCatching { checkNotNull(AccountPayload.summary(api.get("account", token))) }
            if (disposed) return@launch
            if (profile != null) paintProfile(profile) else paintIdentity()
            // A Throwable that is not an Exception is replaced by an empty Exception before
            // NetworkErrors.message picks the text.
            result.fold(::paintSummary) { error -> fail(NetworkErrors.message(error as? Exception ?: Exception())) }
        }
    }

    // Refreshes the mobile line from the fetched account, then the name and images from the
    // session.
    private fun paintProfile(profile: TvAccount) {
        mobileView.text = ui.fa(profile.mobile)
        paintIdentity()
    }

    // Recomputes name and images from the current session and the active profile, using the same
    // rules as the initial header. The initial letter is updated only once avatar() has created
    // it.
    private fun paintIdentity() {
        val profile = session.current()
        val identity = accountIdentity(
            profile?.username.orEmpty(),
            profile?.avatar.orEmpty(),
            session.profileName(),
            session.profileAvatar()
        )
        nameView.text = identity.name
        if (::initial.isInitialized) initial.text = identity.name.take(1).ifBlank { "ن" }
        photo.contentDescription = "عکس ${identity.name}"
        showFace(identity.image, photo)
        updateProfileSwitcher()
    }

    // A blank URL leaves the view as it is. For the avatar this means the initial letter, drawn
    // beneath the empty photo, stays visible.
    private fun showFace(url: String, into: ImageView) {
        if (url.isBlank()) return
        ProfileImages.load(into, url, api.base)
    }

    // Clears the error state and fills every figure, label and the chart from the summary. It can
    // run again after a failed load.
    private fun paintSummary(summary: AccountSummary) {
        errorLine.visibility = View.GONE
        retry.visibility = View.GONE
        setFooterFocus(false)
        // Negative minutes are clamped to 0.
        val totalMinutes = summary.watchMinutes.coerceAtLeast(0)
        val display = AccountPayload.watchTime(totalMinutes)
        val minutesPart = totalMinutes % 60
        // For 907 minutes this branch passes the hour count 15 as the figure and puts the rest,
        // hours wording plus 7 minutes, into the unit label. The large number then stays a single
        // short value.
        if (totalMinutes >= 60 && minutesPart != 0) {
            applyFigure(
                watchValue,
                watchUnit,
                ui.fa(totalMinutes / 60),
                "ساعت و ${ui.fa(minutesPart)} دقیقه"
            )
        } else {
            applyFigure(watchValue, watchUnit, display.value, display.unit)
        }
        // Days and followers pass no unit view, so their suffix is only used if the compact rule
        // applies.
        applyFigure(daysValue, null, ui.fa(summary.activeDays), "روز")
        applyFigure(followersValue, null, ui.fa(summary.followers), "نفر")
        bookmarksValue.text = "${ui.fa(summary.bookmarks)} عنوان در لیست شما"
        // Zero unread notifications shows an all-read message instead of a count.
        alertsValue.text = if (summary.unreadNotifications == 0) "همه اعلان‌ها خوانده شده" else "${ui.fa(summary.unreadNotifications)} اعلان خوانده‌نشده"
        bookmarksCard.contentDescription = "لیست تماشا، ${ui.fa(summary.bookmarks)} عنوان"
        alertsCard.contentDescription = "اعلان‌های خوانده‌نشده، ${ui.fa(summary.unreadNotifications)} اعلان"
        chartHost.removeAllViews()
        if (summary.trend.isEmpty()) {
            chartHost.addView(ui.text("هنوز فعالیت تماشایی ثبت نشده است", 14f, ui.muted).apply { gravity = Gravity.CENTER }, ui.lp(-1, 116))
        } else {
            // An empty trend shows a no-activity message. Otherwise the chart gets the same 116 dp
            // height as the loading placeholder.
            chartHost.addView(WatchTrendChart(activity).apply { points = summary.trend }, LinearLayout.LayoutParams(-1, ui.dp(116)))
        }
    }

    // Hours with leftover minutes are shown as one compact two-line figure without a separate unit.
    private fun applyFigure(view: TextView, unit: TextView?, value: String, suffix: String) {
        // The compact form applies only when the value itself contains the hours word and the
        // suffix is exactly the minutes word. The value and suffix are then merged into one
        // two-line, 15sp text and the unit label is emptied and hidden. Otherwise the value keeps
        // its normal size (32sp for watch time, 27sp for the others) and the suffix goes to the
        // unit label.
        val compact = value.contains("ساعت") && suffix == "دقیقه"
        view.text = if (compact) "$value $suffix" else value
        view.textSize = if (compact) 15f else if (view === watchValue) 32f else 27f
        view.maxLines = if (compact) 2 else 1
        if (unit != null) {
            unit.text = if (compact) "" else suffix
            // A blank suffix also hides the unit. This re-shows a unit that fail() hid earlier.
            unit.visibility = if (compact || suffix.isBlank()) View.GONE else View.VISIBLE
        }
    }

    // Replaces every figure with a dash, resets the shortcut labels to plain calls to action, and
    // shows the message with a retry button reachable by D-pad. The chart is replaced with an
    // unavailable note.
    private fun fail(message: String) {
        setFooterFocus(true)
        listOf(watchValue, daysValue, followersValue).forEach { it.text = "—" }
        watchUnit.visibility = View.GONE
        bookmarksValue.text = "ورود به لیست تماشا"
        alertsValue.text = "مشاهده اعلان‌ها"
        errorLine.text = message
        errorLine.visibility = View.VISIBLE
        retry.visibility = View.VISIBLE
        chartHost.removeAllViews()
        chartHost.addView(ui.text("روند تماشا در دسترس نیست", 14f, ui.muted), ui.lp(-1, -2).apply {
            topMargin = ui.dp(20); bottomMargin = ui.dp(20)
        })
    }

    private fun signOut(button: Button) {
        // busy blocks repeated clicks, and the button is disabled and dimmed while the logout
        // runs.
        if (busy) return
        busy = true
        button.isEnabled = false
        button.alpha = 0.55f
        scope.launch {
            try {
                val token = session.current()?.token
                // The server logout is sent only when a token exists. After it the local session
                // is cleared and the page closes through onDone.
                if (!token.isNullOrBlank()) api.post("auth/logout", JSONObject(), token)
                session.clear()
                onDone()
            } catch (error: CancellationException) {
                throw error
            } catch (error: ApiMessageException) {
                // On an API message error the button is re-enabled. Status 423 opens the profile
                // screen instead of showing the message.
                busy = false; button.isEnabled = true; button.alpha = 1f
                if (error.status == 423) onProfiles()
                else {
                    errorLine.text = error.message
                    errorLine.visibility = View.VISIBLE
                }
            } catch (_: Exception) {
                // Any other failure still clears the local session and leaves the page.
                session.clear()
                onDone()
            }
        }
    }

    // Stacks the initial letter under the photo in a padded gradient ring. The photo's transparent
    // rounded background serves as its clip outline, so a loaded image is cropped to the same
    // rounded shape.
    private fun avatar(image: String, name: String): FrameLayout {
        return FrameLayout(activity).apply {
            background = ui.gradient(0xFFE8C6A4.toInt(), 0xFF6A5140.toInt(), 25)
            setPadding(ui.dp(2), ui.dp(2), ui.dp(2), ui.dp(2))
            initial = ui.text(name.take(1).ifBlank { "ن" }, 30f, 0xFFE6C1A1.toInt(), true).apply {
                gravity = Gravity.CENTER
                background = ui.shape(0xFF29232A.toInt(), 0, 23)
            }
            addView(initial, FrameLayout.LayoutParams(-1, -1))
            photo = ImageView(activity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = ui.shape(0, 0, 23)
                clipToOutline = true
                outlineProvider = ViewOutlineProvider.BACKGROUND
                contentDescription = "عکس $name"
            }
            showFace(image, photo)
            addView(photo, FrameLayout.LayoutParams(-1, -1))
        }
    }
}

/**
 * Names and avatars are trimmed before the fallback is chosen. The profile name wins, then the
 * account name, then a fixed placeholder. For a blank profile name and account name " u1 " the
 * result is "u1". The image follows the same order with no placeholder, so it can end up blank.
 */
fun accountIdentity(
    accountName: String,
    accountAvatar: String,
    profileName: String,
    profileAvatar: String
) = AccountIdentity(
    name = profileName.trim().ifBlank { accountName.trim() }.ifBlank { "همراه نمایش" },
    image = profileAvatar.trim().ifBlank { accountAvatar.trim() }
)
