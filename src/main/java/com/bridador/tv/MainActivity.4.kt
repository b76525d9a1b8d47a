package com.bridador.tv

import android.view.View
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import android.widget.LinearLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    lateinit var api: Api
    private lateinit var root: LinearLayout
    lateinit var body: LinearLayout
    // Running load; cancelled when a new one starts.
    private var job: Job? = null
    /**
     * Screen key used by openHistory to choose a return target and by showHistory to keep state.
     */
    var screen = "home"
    private var detailReturn: (() -> Unit)? = null
    private var historyReturn: (() -> Unit)? = null
    private var sectionReturn: (() -> Unit)? = null
    private var categoriesReturn: (() -> Unit)? = null
    private var artistReturn: (() -> Unit)? = null
    private var currentHistory: WatchHistoryPage? = null
    private var currentNotifications: NotificationsPage? = null
    private var currentRequests: TitleRequestPage? = null
    var currentLogin: LoginPage? = null

    // Kept when returning to history from detail; cleared otherwise.
    private val historyState = WatchlistState()

    private var analyticsPath: String? = null

    // While set, screens are not reported to analytics.
    var mandatoryUpdate = false

    private fun openHistory(remember: Boolean) {
        // Already on history: do nothing, so the return target and loaded state are not reset.
        if (screen == "history") return
        // Action that reopens the screen active before history; without remember it is always
        // home.
        val current: () -> Unit = when {
            !remember -> { { home() } }
            else -> when (screen) {
                "account" -> { { openAccount(false) } }
                "movies" -> { { catalog("movies") } }
                "series" -> { { catalog("series") } }
                "kids" -> { { catalog("genre", genre = "\u0627\u0646\u06cc\u0645\u06cc\u0634\u0646", section = "kids") } }
                "saved" -> { { openSaved(false) } }
                "notifications" -> { { showNotifications() } }
                "requests" -> { { showTitleRequests() } }
                "search" -> { { search() } }
                "categories" -> { { categoriesDirectory(categoriesReturn) } }
                "artists" -> { { artistsDirectory() } }
                "artist" -> artistReturn ?: { home() }
                "detail" -> detailReturn ?: { home() }
                "watchlist" -> { { showWatchlist() } }
                "home" -> { { home() } }
                else -> sectionReturn ?: { home() }
            }
        }
        // Pages reached from the account menu return to it; the requests page returns
        // to itself; any other page returns to where history was opened from.
        if (remember) {
            historyReturn = when (screen) {
                "notifications", "watchlist", "account" -> { { openAccount(false) } }
                "requests" -> { { showTitleRequests() } }
                else -> current
            }
        }
        // When the saved entry requires login, the login page is shown first and history opens
        // only after it completes.
        if (savedEntry(AuthSession(this).current() != null) == SavedEntry.Login) {
            leavePage()
            displayScreen("login")
            currentLogin = LoginPage(
                this, lifecycleScope, api, AuthSession(this),
                {
                    // Re-check after login: open history only if the session now allows it.
                    if (savedEntry(AuthSession(this).current() != null) == SavedEntry.Bookmarks) {
                        showHistory()
                    } else {
                        // If the session still does not allow history after login, go back to the
                        // screen history was opened from.
                        current()
                    }
                },
            ).also { it.show() }
            return
        }
        showHistory()
    }

    fun showHistory() {
        // Returning from detail keeps the loaded history instead of clearing it.
        val keepCurrent = screen == "detail"
        leavePage()
        if (!keepCurrent) historyState.clear()
        displayScreen("history")
        currentHistory = WatchHistoryPage(
            this, lifecycleScope, api, AuthSession(this),
            ::recordScreen,
            historyState,
            { historyReturn?.invoke() ?: home() },
            { item -> detail(item) { showHistory() } },
        ).also { it.show() }
    }

    private fun showNotifications() {
        leavePage()
        displayScreen("notifications")
        val notificationPage = NotificationsPage(
            this, lifecycleScope, api, AuthSession(this),
            ::recordScreen,
        )
        currentNotifications = notificationPage
        notificationPage.show()
    }

    fun showTitleRequests() {
        leavePage()
        displayScreen("requests")
        currentRequests = TitleRequestPage(
            this, lifecycleScope, api, AuthSession(this),
            ::recordScreen,
            { item -> detail(item) { showTitleRequests() } },
        ).also { it.show() }
    }

    // Sets the current screen and reports its path, which defaults to the screen name.
    private fun displayScreen(screen: String, path: String = screen) {
        this.screen = screen
        recordScreen(path)
    }

    // Always remembers the path; reports it only while started and no mandatory update is pending.
    fun recordScreen(path: String) {
        analyticsPath = path
        if (!mandatoryUpdate && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            AppAnalytics.screen(this, path)
        }
    }

    private fun shell(title: String) {
        leavePage()
        val ui = TvUi(this)
        // Content is laid out right to left.
        root = ui.column().apply {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(ui.ink)
        }
        body = ui.column().apply {
            setPadding(dp(36), dp(16), dp(36), dp(32))
        }
        root.addView(ScrollView(this).apply {
            clipToPadding = false
            addView(body)
        }, ui.lp(-1, 0).apply {
            weight = 1f
        })
        // The shell takes screen as it stands, so screen must be set before shell runs to mark the
        // right entry.
        setContentView(TvNavigationShell(this, root, screen, ::navigate))
        // An empty title adds no heading.
        if (title.isNotEmpty()) {
            body.addView(ui.text(title, 26f, bold = true), ui.lp(-1, -2).apply {
                bottomMargin = dp(16)
            })
        }
    }

    // Runs block on the lifecycle scope, cancelling any previous load.
    fun load(block: suspend () -> Unit) {
        job?.cancel()
        job = lifecycleScope.launch {
            block()
        }
    }

    private fun home(
        artistFocus: String? = null,
        startup: Boolean = false,
        collectionFocus: String? = null,
        categoryFocus: String? = null,
        magazineFocus: Boolean = false,
    ) {
        withProfile { showHome(artistFocus, startup, collectionFocus, categoryFocus, magazineFocus) }
    }
}
