/*
 * Runs every browsing screen of the TV app inside one activity, swapping pages by tearing down the
 * live one with leavePage and then building the next. The string field screen, together with a set
 * of return closures (detailReturn, accountReturn, historyReturn and others), records where BACK
 * should lead, and the back callback dispatches on them. Most entry points pass through
 * withProfile, which refreshes the account from "auth/me" while online and may show the profile
 * picker before running the page builder. Loads run as coroutines on lifecycleScope held in job,
 * profileJob and detailExtras, which leavePage cancels so that late results cannot draw into a
 * page that is gone. A mandatory update offer stops back navigation, playback and the magazine,
 * and it is kept in the saved-state bundle across recreation.
 */
package com.bridador.tv

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import org.json.JSONObject
import androidx.lifecycle.lifecycleScope
import android.view.View
import android.widget.ScrollView
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import okhttp3.HttpUrl
import android.widget.Toast
import android.os.SystemClock

/**
 * Keeps at most one live page of each kind in the current* fields. leavePage disposes and nulls
 * them before any other page is built, so a page object never outlives its screen.
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before any page or repository is built; the lazy repositories below
     * read it on first use, so touching them before onCreate would throw.
     */
    lateinit var api: Api; internal var currentCatalog: CatalogPage? = null
    var currentDetail: DetailPage? = null; internal var currentLogin: LoginPage? = null; internal var currentHome: HomePage? = null
    private var currentSearch: SearchPage? = null; private var currentWatchlist: WatchlistPage? = null
    private var currentMagazine: MagazinePage? = null
    private var currentProfiles: ProfilePickerPage? = null
    private var currentDiscovery: DiscoveryPage? = null
    private var currentCategories: CategoriesPage? = null
    private var currentArtists: ArtistsPage? = null
    private var currentCollections: CollectionsPage? = null
    private var currentArtist: ArtistPage? = null
    private var currentAccount: AccountPage? = null
    private var currentUserLists: UserListsPage? = null
    private var currentHistory: WatchHistoryPage? = null
    private var currentNotifications: NotificationsPage? = null
    private var currentDownloads: DownloadsPage? = null
    private var currentRequests: TitleRequestPage? = null
    private lateinit var root: LinearLayout; lateinit var body: LinearLayout
    /**
     * Set only by pages that can rebuild themselves (home, catalog, detail) and called by the
     * network observer when connectivity returns; leavePage clears it, so a refresh never reopens
     * a page that was already left.
     */
    private var reconnectRefresh: (() -> Unit)? = null
    /**
     * The stop function returned by OfflineNetwork.observe, called in onDestroy.
     */
    private var stopNetworkObserver: (() -> Unit)? = null
    /**
     * Raw manifest JSON of a mandatory offer, written to the saved-state bundle so that
     * restoreMandatoryUpdate can rebuild the same offer after recreation.
     */
    private var mandatoryUpdatePayload: String? = null
    /**
     * True while a mandatory update prompt is up; back handling, play, launchOffline, magazine,
     * network refresh and analytics reporting all check it.
     */
    var mandatoryUpdate = false; private set
    private var updatePrompt: UpdatePrompt? = null
    // Origin that BACK returns to from a detail page.
    private var detailReturn: (() -> Unit)? = null
    /**
     * Analytics search id of the detail page on screen; play copies it into requests that have no
     * timestamp yet, and leavePage resets it to 0.
     */
    private var detailSearchId = 0L
    /**
     * Loads the secondary parts of a detail page; leavePage cancels it.
     */
    var detailExtras: Job? = null
    private var accountReturn: (() -> Unit)? = null
    private var artistReturn: (() -> Unit)? = null
    private var categoriesReturn: (() -> Unit)? = null
    private var collectionReturn: (() -> Unit)? = null
    private var sectionReturn: (() -> Unit)? = null
    private var homeArtistsJob: Job? = null
    private var homeCategoriesJob: Job? = null
    private var homeCollectionsJob: Job? = null
    private var historyReturn: (() -> Unit)? = null
    /**
     * Last path passed to recordScreen, reported again from onResume because recordScreen skips
     * reporting while the activity is not started.
     */
    private var analyticsPath: String? = null
    /**
     * Playback waiting behind the playback login page; onSaveInstanceState stores it so a
     * recreated activity reopens that login. leavePage clears it, so openPlaybackLogin sets it
     * only after leaving the old page.
     */
    private var pendingPlayback: PlaybackRequest? = null
    /**
     * Title queued for the list picker; showDetail consumes it when the matching detail page
     * opens, and a user-list login that ends without a session drops it.
     */
    var pendingUserListTitle: JSONObject? = null
    private var profileJob: Job? = null
    /**
     * withProfile skips the "auth/me" refresh only while profilesReady is true and this token
     * equals the signed-in account's token.
     */
    private var profileToken: String? = null
    private var profilesReady = false
    private var categoriesState = CategoriesState()
    private var collectionDirectoryState = CollectionsState()
    /**
     * Shared with the watchlist and saved pages and kept across page changes, so returning from a
     * detail page can show the list already loaded.
     */
    private val watchlistState = WatchlistState()
    private val historyState = WatchlistState()
    internal val artistsRepository by lazy { ArtistsRepository(api) }
    /**
     * The lambda reads profileToken at each call, so the repository sees the current profile
     * token, or an empty string when there is none.
     */
    private val catalogRepository by lazy { CatalogRepository(api) { profileToken.orEmpty() } }
    internal val magazineRepository by lazy { MagazineRepository(api) { profileToken.orEmpty() } }
    private val prefs: SharedPreferences by lazy { getSharedPreferences("bridador", MODE_PRIVATE) }
    var downloadDialog: AlertDialog? = null
    var downloadPreparation: Job? = null
    var userListDialog: AlertDialog? = null
    /**
     * Last sliders and boxes fetched for the home page, replaced on each successful home load.
     */
    private var boxes: List<JSONObject> = emptyList()
    var sliders: List<JSONObject> = emptyList(); var screen = "home"
    /**
     * heroRequest loads details for the focused hero item; job holds the main load started by load
     * or showHome. Both are cancelled by leavePage.
     */
    private var heroRequest: Job? = null; private var job: Job? = null
    /**
     * Light mode the activity was themed with; onResume recreates the activity when the setting
     * has changed, and onNewIntent ignores intents until that happens.
     */
    private var renderedLightMode = false
    private val ink: Int get() = TvPalette(this).ink; private val mint = Color.rgb(38, 217, 176)
    /**
     * Converts dp to pixels and truncates; at density 1.5, dp(12) gives 18 and dp(3) gives 4.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
    /**
     * The theme is chosen before super.onCreate so that it applies to every view created
     * afterwards.
     */
    override fun onCreate(state: Bundle?) {
        renderedLightMode = UserSettings(this).lightMode
        setTheme(if (renderedLightMode) R.style.AppTheme_Light else R.style.AppTheme)
        super.onCreate(state); window.setBackgroundDrawableResource(R.drawable.startup_background)
        // api is created before the network observer and any navigation, because each of them may
        // build pages that use it.
        api = Api(this); AccountPlaybackProgress.migrateLegacy(this)
        // When the network comes back, profiles are marked stale so the next withProfile fetches
        // "auth/me" again; the live page's refresh then runs, unless a mandatory update is
        // pending.
        stopNetworkObserver = OfflineNetwork.observe(this) { available ->
            if (available && !mandatoryUpdate) { profilesReady = false; reconnectRefresh?.invoke() }
        }
        // One back callback serves all screens; it is enabled from the start and turned off only
        // in its final branch.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // While a mandatory update is pending, BACK is swallowed.
                if (mandatoryUpdate) return
                (findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as? TvNavigationShell)
                    ?.let { if (it.returnToContent()) return }
                when {
                    screen == "magazine" -> currentMagazine?.back()
                    screen == "user-lists" -> currentUserLists?.back()
                    screen == "profiles" -> currentProfiles?.back()
                    // openAccount derives its initial tab from screen, so BACK from watchlist or
                    // notifications reopens the account page on that same section.
                    screen == "watchlist" || screen == "notifications" -> openAccount()
                    screen == "saved" -> home()
                    // Each return closure falls back to home when it was never set.
                    screen == "history" -> (historyReturn ?: { home() })()
                    screen == "account" -> (accountReturn ?: { home() })()
                    screen == "artist" -> (artistReturn ?: { home() })()
                    screen == "collections" -> currentCollections?.back()
                    screen == "categories" -> (categoriesReturn ?: { home() })()
                    screen == "collection" -> (collectionReturn ?: { home() })()
                    screen == "detail" -> (detailReturn ?: { home() })()
                    sectionReturn != null -> sectionReturn?.invoke()
                    screen != "home" -> home()
                    else -> { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
                }
            }
        })
        HomeChannel.schedule(this, true)
        // Saved state takes precedence over the launch intent. The extras are removed after
        // reading so that the same intent does not replay the navigation.
        val offlineNavigation = state?.getString("offline_navigation") ?: intent.getStringExtra("navigation")
        intent.removeExtra("navigation")
        val endedPlayback = state?.getString("playback_login") ?: intent.getStringExtra("playback_login")
        val loginPlayback = PlaybackRequest.decode(endedPlayback)
        intent.removeExtra("playback_login")
        // Startup precedence: an interrupted mandatory update first, then a pending playback
        // login, then an offline navigation key, then a home-channel link, and home last.
        val interrupted = restoreMandatoryUpdate(state)
        if (interrupted != null) {
            // The splash stays behind the restored prompt, because no page is built until the
            // prompt is left.
            setContentView(StartupSplash(this)); showUpdate(interrupted)
        } else if (loginPlayback != null) {
            openPlaybackLogin(loginPlayback)
        } else if (offlineNavigation != null) {
            navigate(offlineNavigation)
        } else if (!openHomeChannelIntent(intent)) {
            // The splash and home's startup mode are used only on a fresh launch; a recreated
            // activity goes straight to home.
            if (state == null) setContentView(StartupSplash(this))
            home(null, state == null)
        }
        // When a mandatory prompt was restored above, mandatoryUpdate is already true, so this
        // check cannot add a second prompt.
        checkForUpdate()
    }
    /**
     * setIntent makes later reads of intent see this one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent); setIntent(intent)
        // Ignored while a mandatory update is pending or the theme setting has changed; in the
        // latter case onResume recreates the activity.
        if (!mandatoryUpdate && renderedLightMode == UserSettings(this).lightMode) {
            val offlineNavigation = intent.getStringExtra("navigation")
            intent.removeExtra("navigation")
            val endedPlayback = PlaybackRequest.decode(intent.getStringExtra("playback_login"))
            intent.removeExtra("playback_login")
            // Same precedence as onCreate without saved state; when nothing matches, home opens.
            when {
                endedPlayback != null -> openPlaybackLogin(endedPlayback)
                offlineNavigation != null -> navigate(offlineNavigation)
                !openHomeChannelIntent(intent) -> home()
            }
        }
    }

    /**
     * Handles only ACTION_VIEW intents whose data HomeChannelContent can turn into a destination.
     * The detail page receives a bare item holding only type and id, and BACK from it goes home.
     */
    internal fun openHomeChannelIntent(intent: Intent): Boolean {
        if (intent.action != Intent.ACTION_VIEW) return false
        val destination = HomeChannelContent.destination(intent.dataString) ?: return false
        detail(JSONObject().put("type", destination.first).put("id", destination.second)) { home() }
        return true
    }

    // Coming back from running a title, reflect saved progress on its tile.
    override fun onResume() { super.onResume()
        // A changed light-mode setting rebuilds the activity; the return skips the refreshes
        // below, which the new instance does on its own.
        if (renderedLightMode != UserSettings(this).lightMode) { renderedLightMode = UserSettings(this).lightMode; recreate(); return }
        updatePrompt?.onHostResume()
        currentDetail?.refreshProgress(); currentHome?.refreshContinue()
        // Reports again the screen recorded while the activity was stopped.
        if (!mandatoryUpdate) analyticsPath?.let { AppAnalytics.screen(this, it) } }

    override fun onSaveInstanceState(state: Bundle) {
        // Only the downloads screen is carried through offline_navigation; other screens restart
        // at home, or at a home-channel link still held in the intent.
        if (screen == "downloads") state.putString("offline_navigation", "downloads")
        pendingPlayback?.let { state.putString("playback_login", it.encode()) }
        if (mandatoryUpdate) mandatoryUpdatePayload?.let { state.putString("mandatory_update_payload", it) }
        super.onSaveInstanceState(state)
    }

    /**
     * The network observer is stopped and any download preparation cancelled before the page is
     * torn down, so neither can start work on a destroyed activity.
     */
    override fun onDestroy() { stopNetworkObserver?.invoke(); downloadPreparation?.cancel(); downloadDialog?.dismiss(); leavePage(); updatePrompt?.dismiss(); super.onDestroy() }
    /**
     * Fill and stroke pass through the palette's surface mapping; the stroke defaults to the fill
     * colour, which leaves the border invisible.
     */
    internal fun shape(color: Int, stroke: Int = color) = GradientDrawable().apply { setColor(TvPalette(this@MainActivity).surface(color)); cornerRadius = dp(12).toFloat(); setStroke(dp(2), TvPalette(this@MainActivity).surface(stroke)) }
    internal fun text(s: String, size: Float = 18f) = TextView(this).apply { text = s; textSize = size; setTextColor(TvPalette(this@MainActivity).foreground); gravity = Gravity.START; setPadding(dp(8), dp(6), dp(8), dp(6)) }
    /**
     * Buttons use D-pad focus as their highlight: focus swaps to a teal fill with a mint border
     * and scales to 1.04 over 120 ms, and losing focus restores both.
     */
    internal fun button(label: String, action: () -> Unit) = Button(this).apply {
        text = label; textSize = 15f; isAllCaps = false; setTextColor(TvPalette(this@MainActivity).foreground); background = shape(Color.rgb(25,34,49)); setPadding(dp(18), dp(6), dp(18), dp(6))
        setOnFocusChangeListener { _, f -> background = shape(if (f) Color.rgb(27,65,65) else Color.rgb(25,34,49), if (f) mint else Color.rgb(25,34,49)); animate().scaleX(if (f) 1.04f else 1f).scaleY(if (f) 1.04f else 1f).setDuration(120).start() }
        setOnClickListener { action() }
    }

    /**
     * Every page builder calls this first. It cancels page coroutines, dismisses dialogs, disposes
     * pages and clears per-page closures, so no late callback can touch a page that is no longer
     * on screen.
     */
    fun leavePage() {
        detailSearchId = 0L
        reconnectRefresh = null
        currentMagazine?.dispose(); currentMagazine = null
        currentDownloads?.dispose(); currentDownloads = null
        // Cleared here, so openPlaybackLogin must set it after its own leavePage call.
        pendingPlayback = null
        currentDiscovery?.dispose(); currentDiscovery = null
        currentCategories?.dispose(); currentCategories = null
        currentCollections?.dispose(); currentCollections = null
        userListDialog?.dismiss(); userListDialog = null
        currentUserLists?.dispose(); currentUserLists = null
        profileJob?.cancel(); profileJob = null
        // Cancelling job, heroRequest and detailExtras stops loads whose results would otherwise
        // render into the next page.
        job?.cancel()
        heroRequest?.cancel()
        detailExtras?.cancel()
        currentHome?.dispose()
        currentArtist?.dispose()
        currentArtists?.dispose()
        // Section loads of the home page run on their own jobs and are cancelled together.
        homeArtistsJob?.cancel(); homeCollectionsJob?.cancel(); homeCategoriesJob?.cancel()
        currentArtist = null
        currentArtists = null
        currentSearch?.dispose(); currentSearch = null
        currentLogin?.dispose(); currentLogin = null
        currentAccount?.dispose(); currentAccount = null
        currentWatchlist?.dispose(); currentWatchlist = null
        currentHistory?.dispose(); currentHistory = null
        currentNotifications?.dispose(); currentNotifications = null
        currentRequests?.dispose(); currentRequests = null
        currentProfiles?.dispose(); currentProfiles = null
        currentDetail = null
        currentHome = null
        // Clearing sectionReturn means a page without an origin falls back to home on BACK.
        sectionReturn = null
        currentCatalog?.dispose(); currentCatalog = null
    }

    // ── Root navigation ──────────────────────────────────────────────────────
    fun navigate(key: String) {
        // Maps navigation keys from the shell and from pages to builders; unknown keys do nothing.
        // "settings" starts SettingsActivity without leaving the current page.
        when (key) {
            "my-lists" -> userLists(UserListsState("owned"))
            "account" -> openAccount()
            "search" -> search()
            "artists" -> artistsDirectory()
            "magazine" -> magazine()
            "home" -> home()
            "kids" -> catalog("genre", genre = "\u0627\u0646\u06cc\u0645\u06cc\u0634\u0646", navKey = "kids")
            "saved" -> openSaved()
            "discover" -> discovery()
            "user-lists" -> userLists()
            "history" -> openHistory()
            "categories" -> {
                // Opening categories from navigation starts with fresh state, not the last
                // browsing position.
                categoriesState = CategoriesState()
                categoriesDirectory()
            }
            "downloads" -> showDownloads()
            "settings" -> startActivity(Intent(this, SettingsActivity::class.java))
            "collections" -> collectionsDirectory()
            "movies", "series" -> catalog(key)
        }
    }

    fun discovery(restored: DiscoveryState? = null) {
        // Example: after a switch to another profile, auth_profile_id differs, the scope lists no
        // longer match, and a fresh DiscoveryState replaces the restored one.
        withProfile {
            // A restored state only applies to the same server, account and profile.
            val scope = listOf(
                api.base,
                AuthSession(this).current()?.token ?: "",
                prefs.getString("auth_profile_id", "") ?: "",
                prefs.getString("auth_profile_ceiling", "all") ?: "",
            )
            // The state is chosen before leavePage runs, so a restored state passed in is still
            // usable here.
            val state = restored?.takeIf { it.scope == scope } ?: DiscoveryState(scope)
            leavePage()
            displayScreen("discover")
            val page = DiscoveryPage(this, lifecycleScope, api, state,
                { navigate(it) },
                DiscoveryItemSelected(this, state))
            currentDiscovery = page
            page.show()
        }
    }

    // ── Auth / account ───────────────────────────────────────────────────────
    fun openAccount(remember: Boolean = true) {
        // Opening the account while already on it does nothing.
        if (screen == "account") return
        // The account page opens on the section the user came from; every other screen opens it on
        // the watchlist.
        val tab = when (screen) {
            "notifications" -> "notifications"
            "requests" -> "requests"
            else -> "watchlist"
        }
        // Account sub-pages keep the existing accountReturn. Example: movies → account → watchlist
        // → BACK reopens the account, whose BACK still leads to the movies catalog.
        if (remember && screen != "watchlist" && screen != "notifications" && screen != "requests") {
            accountReturn = when (screen) {
                "artist" -> artistReturn ?: { home() }
                "detail" -> detailReturn ?: { home() }
                "movies" -> { { catalog("movies") } }
                "search" -> { { search() } }
                "series" -> { { catalog("series") } }
                "artists" -> { { artistsDirectory() } }
                "home" -> { { home() } }
                "kids" -> { { catalog("genre", genre = "\u0627\u0646\u06cc\u0645\u06cc\u0634\u0646", navKey = "kids") } }
                "saved" -> { { openSaved(false) } }
                "history" -> { { openHistory(false) } }
                "categories" -> { { categoriesDirectory(categoriesReturn) } }
                else -> sectionReturn ?: { home() }
            }
        }
        // screen is set directly instead of through displayScreen, because the reported path
        // depends on whether a session exists.
        leavePage()
        screen = "account"
        val session = AuthSession(this)
        if (session.current() == null) {
            recordScreen("login")
            // Without a session, the account page is replaced by sign-in, and finishing it goes to
            // accountReturn or home.
            currentLogin = LoginPage(this, lifecycleScope, api, session, {
                (accountReturn ?: { home() }).invoke()
            }).also { it.show() }
            return
        }
        recordScreen("account")
        // With a session, the account page gets callbacks for each of its sections; choosing
        // profiles returns home once a profile is picked.
        currentAccount = AccountPage(this, lifecycleScope, api, session,
            { (accountReturn ?: { home() }).invoke() },
            { showWatchlist() },
            { showNotifications() },
            { openHistory() },
            { showTitleRequests() },
            { navigate(it) },
            initialSection = tab,
            onProfiles = { showProfiles { home() } },
        ).also { it.show() }
    }

	/**
	 * Coming back from a detail page keeps the loaded watchlist; arriving from anywhere else
	 * clears it so the page loads afresh.
	 */
	fun showWatchlist() {
		val preserve = screen == "detail"
		leavePage()
		if (!preserve) {
			watchlistState.clear()
		}
		displayScreen("watchlist")
		val page = WatchlistPage(
			activity = this,
			scope = lifecycleScope,
			api = api,
			session = AuthSession(this),
			onNav = ShowWatchlistNavigate(this),
			state = watchlistState,
			onOpen = { detail(it) { showWatchlist() } },
		)
		currentWatchlist = page
		page.show()
	}

    /**
     * Opening saved from saved does nothing. When savedEntry asks for sign-in first, a login page
     * is shown, and its completion opens the bookmarks or goes back to where the user came from.
     */
    internal fun openSaved(remember: Boolean = true) {
        if (screen == "saved") return
        // Where to go if the viewer backs out of the sign-in page
        val fallback = if (remember) when (screen) {
            "home" -> ({ home() })
            "movies" -> ({ catalog("movies") })
            "series" -> ({ catalog("series") })
            "kids" -> ({ catalog("genre", genre = "انیمیشن", navKey = "kids") })
            "search" -> ({ search() })
            "categories" -> ({ categoriesDirectory(categoriesReturn) })
            "artists" -> ({ artistsDirectory() })
            "artist" -> artistReturn ?: { home() }
            "detail" -> detailReturn ?: { home() }
            "history" -> ({ openHistory(false) })
            "notifications" -> ({ showNotifications() })
            "requests" -> ({ showTitleRequests() })
            "account" -> ({ openAccount(false) })
            "watchlist" -> ({ showWatchlist() })
            else -> sectionReturn ?: { home() }
        } else ({ home() })
        // savedEntry is asked again after login, because the login may end without the session the
        // bookmarks need.
        if (savedEntry(AuthSession(this).current() != null) == SavedEntry.Login) {
            leavePage()
            displayScreen("login")
            val page = LoginPage(
                activity = this,
                scope = lifecycleScope,
                api = api,
                session = AuthSession(this),
                onDone = {
                    if (savedEntry(AuthSession(this).current() != null) == SavedEntry.Bookmarks) showSaved() else fallback()
                },
            )
            currentLogin = page
            page.show()
            return
        }
        showSaved()
    }

    /**
     * Shares watchlistState with showWatchlist; the page is set up with the saved navigation key,
     * heading and subtitle, and its own BACK goes home.
     */
    fun showSaved() {
        val preserve = screen == "detail"
        leavePage()
        if (!preserve) watchlistState.clear()
        displayScreen("saved")
        val page = WatchlistPage(
            activity = this,
            scope = lifecycleScope,
            api = api,
            session = AuthSession(this),
            onNav = ShowSavedNavigate(this),
            state = watchlistState,
            navKey = "saved",
            heading = "نشان‌شده‌های من",
            subtitle = "فیلم و سریال‌هایی که در حساب نمایش ذخیره کرده‌اید",
            onBack = { home() },
            onOpen = { detail(it) { showSaved() } },
        )
        currentWatchlist = page
        page.show()
    }

    internal fun openHistory(remember: Boolean = true) {
        if (screen == "history") return
        // current is where a login fallback leads; historyReturn is where BACK from the history
        // page leads, and the two can differ.
        val current: () -> Unit = when {
            !remember -> { { home() } }
            else -> when (screen) {
                "account" -> { { openAccount(false) } }
                "movies" -> { { catalog("movies") } }
                "series" -> { { catalog("series") } }
                "kids" -> { { catalog("genre", genre = "\u0627\u0646\u06cc\u0645\u06cc\u0634\u0646", navKey = "kids") } }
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
            // Example: opened from notifications, BACK from history reopens the account, while a
            // login that ends without access returns to notifications.
            historyReturn = when (screen) {
                "notifications", "watchlist", "account" -> { { openAccount(false) } }
                "requests" -> { { showTitleRequests() } }
                else -> current
            }
        }
        // When savedEntry requires sign-in, the history page waits behind a login page.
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
        // Clearing makes the page fetch history again; keepCurrent skips that after a detail page.
        if (!keepCurrent) historyState.clear()
        displayScreen("history")
        // BACK from history uses historyReturn, or home when it was never set; opening an item
        // returns to history.
        currentHistory = WatchHistoryPage(
            this, lifecycleScope, api, AuthSession(this),
            HistoryNavigate(this),
            historyState,
            { historyReturn?.invoke() ?: home() },
            { item -> detail(item) { showHistory() } },
        ).also { it.show() }
    }

    /**
     * Rebuilds the notifications page each time, with no retained state.
     */
    private fun showNotifications() {
        leavePage()
        displayScreen("notifications")
        val notificationPage = NotificationsPage(
            this, lifecycleScope, api, AuthSession(this),
            NotificationsPageNavigateRef(this),
        )
        currentNotifications = notificationPage
        notificationPage.show()
    }

    /**
     * Opening an item from the requests page returns to this page.
     */
    fun showTitleRequests() {
        leavePage()
        displayScreen("requests")
        currentRequests = TitleRequestPage(
            this, lifecycleScope, api, AuthSession(this),
            ShowTitleRequestsNavigate(this),
            { item -> detail(item) { showTitleRequests() } },
        ).also { it.show() }
    }

    // Sets the current screen and reports its path, which defaults to the screen name.
    internal fun displayScreen(screen: String, path: String = screen) {
        // this.screen is needed because the parameter shadows the field.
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

    /**
     * Builds a right-to-left column whose scroll view takes all remaining height (weight 1), wraps
     * it in the navigation shell, and leaves body for the caller to fill. screen must already be
     * set, since the shell receives it.
     */
    private fun shell(title: String) {
        leavePage()
        val ui = TvUi(this)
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
        // Cancelling first means at most one load per activity is running at a time.
        job?.cancel()
        job = lifecycleScope.launch {
            runLoad(block)
        }
    }

    internal fun home(
        artistFocus: String? = null,
        startup: Boolean = false,
        collectionFocus: String? = null,
        categoryFocus: String? = null,
        magazineFocus: Boolean = false,
    ) {
        // All home entry points go through withProfile, so a profile choice can come before the
        // page.
        withProfile { showHome(artistFocus, startup, collectionFocus, categoryFocus, magazineFocus) }
    }

    internal fun showHome(
        artistFocus: String? = null,
        startup: Boolean = false,
        collectionFocus: String? = null,
        categoryFocus: String? = null,
        magazineFocus: Boolean = false,
    ) {
        // detailReturn is cleared so a detail page opened from home falls back to home, not to an
        // older origin.
        leavePage()
        displayScreen("home")
        detailReturn = null
        reconnectRefresh = {
            home()
        }
        // The page's own callbacks refer back to it, so it is held in a reference filled after
        // construction.
        val pageRef = Ref.ObjectRef<HomePage>()
        val page = HomePage(
            activity = this,
            onNav = HomeNavigateRef(this),
            onOpen = { detail(it) { home() } },
            onGenre = { genre -> catalog("genre", genre = genre) },
            onHero = { item ->
                heroRequest?.cancel()
                heroRequest = lifecycleScope.launch { loadHeroDetails(item, pageRef) }
            },
            onArtist = { person -> artist(person = person, origin = HomePersonAction(this, person)) },
            initialArtistId = artistFocus,
            onCatalog = { kind, filters -> catalog(kind = kind, restored = CatalogState(filters = filters)) },
            onCountry = { countryId: String, title: String ->
                catalog(
                    kind = "genre",
                    restored = CatalogState(filters = CatalogFilters(country = countryId)),
                    origin = { home() },
                    navKey = "trends",
                    browseTitle = title
                )
            },
            onCollection = { item: JSONObject -> collection(item, origin = HomeItemAction(this, item)) },
            initialCollectionId = collectionFocus,
            onAllCollections = {
                collectionDirectoryState = CollectionsState()
                collectionsDirectory()
            },
            onCategory = { category: BrowseCategory -> categoryCatalog(category, HomeCategoryAction(this, category)) },
            onAllCategories = {
                categoriesState = CategoriesState()
                categoriesDirectory(HomeAllCategoriesAction(this))
            },
            initialCategoryId = categoryFocus,
            onMagazine = { url -> openMagazineArticle(url, HomeMagazineAction(this)) },
            initialMagazineFocus = magazineFocus,
        )
        pageRef.element = page
        currentHome = page
        // startup tells the page this is the first screen after launch.
        page.loading(startup)
        // Assigned to job so that leavePage or a later load cancels this home load.
        job = lifecycleScope.launch {
            AppDiagnostics.debug(this@MainActivity, "Startup", "Loading home")
            try {
                // Each section is loaded as a Result, so one failing call neither cancels its
                // siblings nor escapes.
                val (sliderResult, boxResult, sectionResult) = loadHomeSections(contentToken())
                AppDiagnostics.debug(this@MainActivity, "Startup", "Home responses received")
                // A cancelled load must not render into a page that has been left.
                ensureActive()
                // The page shows its error state only when both sliders and boxes fail, and the
                // slider error is the one reported.
                if (sliderResult.isFailure && boxResult.isFailure) {
                    throw checkNotNull(sliderResult.exceptionOrNull())
                }
                sliders = sliderResult.getOrElse { emptyList() }
                boxes = boxResult.getOrElse { emptyList() }
                AppDiagnostics.debug(this@MainActivity, "Startup", "Rendering home")
                page.render(sliders, boxes, sectionResult.getOrElse { emptyList() })
                // The update check is repeated only after a successful slider call; it runs on the
                // activity scope, outside this load.
                if (sliderResult.isSuccess) lifecycleScope.launch {
                    checkForUpdate()
                }
                AppDiagnostics.debug(this@MainActivity, "Startup", "Home rendered")
                // Launcher row and magazine run as children of this load, so cancelling the load
                // cancels them too.
                launch { publishLauncherRow() }
                launch { loadHomeMagazine(pageRef) }
                fetchArtists(pageRef)
                fetchCollections(pageRef)
                fetchCategories(pageRef)
            } catch (error: CancellationException) {
                AppDiagnostics.error(this@MainActivity, "Startup", "Home cancelled", error)
                throw error
            } catch (error: Exception) {
                AppDiagnostics.error(this@MainActivity, "Startup", "Home failed", error)
                // Any other failure replaces the content with the error view, whose retry action
                // comes from HomeRetryAction.
                page.error(HomeRetryAction(this@MainActivity))
            }
        }
    }

    /**
     * Three-argument overload that leaves categoryFocus null and magazineFocus false.
     */
    internal fun showHome(artistFocus: String?, startup: Boolean, collectionFocus: String?) {
        showHome(artistFocus, startup, collectionFocus, null)
    }

    internal fun checkForUpdate() {
        // Without a connection no check is made; a failed check is only logged.
        if (!OfflineNetwork.connected(this)) return
        lifecycleScope.launch {
            try {
                // An offer that arrives while a mandatory prompt is already up is dropped.
                pendingUpdate()?.let { if (!mandatoryUpdate) showUpdate(it) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AppDiagnostics.error(this@MainActivity, "AppUpdate", "Release check failed", error)
            }
        }
    }

    /**
     * Rebuilds a mandatory offer only from saved state. A dismissed version of 0 is passed so an
     * earlier dismissal cannot hide it. A payload that fails to parse, or an offer that is no
     * longer mandatory, gives null.
     */
    internal fun restoreMandatoryUpdate(state: Bundle?): UpdateOffer? {
        val saved = state ?: return null
        val payload = saved.getString("mandatory_update_payload") ?: return null
        val offer = runCatching {
            UpdateDecision.offer(
                installedVersionCode(),
                JSONObject(payload),
                0L,
            )
        }.getOrNull() ?: return null
        if (!offer.mandatory) return null
        mandatoryUpdatePayload = payload
        return offer
    }

    /**
     * origin becomes sectionReturn, so BACK from the directory leads there. Choosing a person
     * opens the artist page, whose BACK rebuilds this directory with its state.
     */
    internal fun artistsDirectory(restored: ArtistsState? = null, origin: (() -> Unit)? = null) {
        leavePage()
        displayScreen("artists")
        detailReturn = null
        sectionReturn = origin
        val artistsPage = ArtistsPage(
            this,
            lifecycleScope,
            artistsRepository,
            ArtistsNavigateReference(this),
            { person, state -> artist(person, { artistsDirectory(state, origin) }) },
            restored ?: ArtistsState()
        )
        currentArtists = artistsPage
        artistsPage.show()
    }

    /**
     * Every catalog entry point goes through withProfile before the page is built.
     */
    internal fun catalog(
        kind: String,
        restored: CatalogState? = null,
        genre: String? = null,
        origin: (() -> Unit)? = null,
        navKey: String = kind,
        browseTitle: String? = null,
        categoryId: String? = null,
        searchId: Long = 0L
    ) = withProfile { showCatalog(kind, restored, genre, origin, navKey, browseTitle, categoryId, searchId) }

    internal fun showCatalog(
        kind: String,
        restored: CatalogState? = null,
        genre: String? = null,
        origin: (() -> Unit)? = null,
        navKey: String = kind,
        browseTitle: String? = null,
        categoryId: String? = null,
        searchId: Long = 0L
    ) {
        leavePage()
        // With a categoryId the screen is "category" and analytics receives a per-category path;
        // otherwise the screen is the navigation key.
        if (categoryId == null) displayScreen(navKey) else displayScreen("category", AppAnalytics.contentScreen("category", categoryId))
        detailReturn = null
        sectionReturn = origin
        val catalogPage = CatalogPage(
            this,
            lifecycleScope,
            catalogRepository,
            kind,
            CatalogNavigate(this),
            { item, sourceState ->
                recordSearchSelection(item, searchId)
                detail(item, searchId) { catalog(kind, sourceState, genre, origin, navKey, browseTitle, categoryId, searchId) }
            },
            restored ?: CatalogState(),
            genre,
            navKey,
            browseTitle,
            categoryId,
            origin ?: { home() }
        )
        // Reopens the same catalog without the current selection.
        reconnectRefresh = {
            catalog(
                kind,
                catalogPage.state.copy(focusId = null),
                genre, origin, navKey, browseTitle, categoryId
            )
        }
        currentCatalog = catalogPage
        catalogPage.show()
    }

    /**
     * Search results keep the SearchState, so each page opened from them returns to the same
     * query.
     */
    internal fun search(restored: SearchState? = null) = withProfile { showSearch(restored) }

    internal fun showSearch(restored: SearchState? = null) {
        leavePage()
        displayScreen("search")
        detailReturn = null
        SearchPage(
            this,
            lifecycleScope,
            api,
            ShowSearchNavigate(this),
            { item, state ->
                recordSearchSelection(item, state.analyticsSearchId)
                // Collections found by search open the collection page; every other item opens a
                // detail page carrying the search id.
                if (item.optString("type") == "collection") collection(item, origin = { search(state) }) else detail(item, state.analyticsSearchId) { search(state) }
            },
            { person, state ->
                recordSearchSelection(person, state.analyticsSearchId)
                artist(person, { search(state) })
            },
            { state -> catalog("movies", CatalogState(CatalogFilters(state.query)), origin = { search(state) }, searchId = state.analyticsSearchId) },
            { state -> catalog("series", CatalogState(CatalogFilters(state.query)), origin = { search(state) }, searchId = state.analyticsSearchId) },
            { state -> artistsDirectory(ArtistsState(state.query), origin = { search(state) }) },
            { state -> collectionDirectoryState = CollectionsState(); collectionsDirectory(origin = { search(state) }, searchTerm = state.query) },
            restored ?: SearchState(),
            ShowSearchContentToken(this)
        ).also { currentSearch = it }.show()
    }

    internal fun recordSearchSelection(item: JSONObject, id: Long) {
        // Example: type "serie" is logged as "series"; any type that is not movie, series or
        // collection counts as "artist".
        val type = when (item.optString("type")) {
            "movie" -> "movies"
            "series", "serie" -> "series"
            "collection" -> "collection"
            else -> "artist"
        }
        AppAnalytics.searchResultOpened(this, id, AppAnalytics.contentScreen("search/$type", item.optString("id")))
    }

    /**
     * Same as the three-argument overload, except that showDetail's search id stays 0.
     */
    internal fun detail(item: JSONObject, origin: (() -> Unit)? = null) = withProfile { showDetail(item, origin) }

    private suspend fun pendingUpdate(): UpdateOffer? {
        val current = installedVersionCode()
        val manifest = api.releaseCheck(current)
        // A mandatory offer records its manifest so it can be saved and restored.
        return UpdateDecision.offer(current, manifest, prefs.getLong("dismissed_update_version_code", 0L))?.also { offer -> if (offer.mandatory) mandatoryUpdatePayload = manifest.toString() }
    }

    @Suppress("DEPRECATION")
    private fun installedVersionCode(): Long = PackageInfoCompat.getLongVersionCode(if (Build.VERSION.SDK_INT >= 33) packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0)) else packageManager.getPackageInfo(packageName, 0))

    internal fun showUpdate(offer: UpdateOffer) {
        // Dismissing stores the offer's version code. Leaving a mandatory prompt clears all update
        // state and goes home.
        val prompt = AppDistribution.updatePrompt(this, offer, onLater = { prefs.edit().putLong("dismissed_update_version_code", offer.versionCode).apply(); mandatoryUpdate = false }, onInstalled = { mandatoryUpdate = false; mandatoryUpdatePayload = null; updatePrompt = null; home() })
        mandatoryUpdate = offer.mandatory
        // Any earlier prompt is dismissed before the new one replaces it.
        updatePrompt?.dismiss()
        updatePrompt = prompt
        prompt.show()
    }

    /**
     * Uses "title" when the item has no "name".
     */
    fun name(item: JSONObject) = item.optString("name", item.optString("title"))
    /**
     * A blank value, or the text "null" in any case, yields an empty string.
     */
    internal fun englishName(item: JSONObject) = item.optString("name_en").trim().takeIf { it.isNotEmpty() && !it.equals("null", true) }.orEmpty()
    /**
     * Both "series" and "serie", in any case, count as series.
     */
    fun isSeries(item: JSONObject) = item.optString("type").lowercase() == "series" || item.optString("type").lowercase() == "serie"

    internal fun detail(
        item: JSONObject,
        searchId: Long,
        origin: () -> Unit
    ) = withProfile {
        showDetail(item, origin, searchId = searchId)
    }

    /**
     * With a url, the magazine opens with that article on the reading stack and marks that the
     * reader was entered directly; without one, it opens at the start.
     */
    fun openMagazineArticle(url: HttpUrl?, origin: () -> Unit) {
        val state = MagazineState()
        if (url != null) {
            state.returnFromReader = true
            state.reading.add(MagazineReading(url))
        }
        magazine(origin, state)
    }

    internal fun magazine(
        origin: () -> Unit = ::home,
        state: MagazineState = MagazineState()
    ) {
        // Refused while a mandatory update is pending.
        if (mandatoryUpdate) return
        leavePage()
        screen = "magazine"
        // returnToMagazine captures this same state object, so returning from a title or a login
        // restores the position in the magazine.
        val returnToMagazine: () -> Unit = { magazine(origin, state) }
        detailReturn = null
        sectionReturn = returnToMagazine
        // The page receives contentToken as a function and reads it per request.
        currentMagazine = MagazinePage(
            activity = this,
            parent = lifecycleScope,
            api = api,
            token = ::contentToken,
            state = state,
            onNavigate = MagazineNavigate(this),
            onBack = origin,
            onTitle = { item -> detail(item, returnToMagazine) },
            onCommentLogin = {
                leavePage()
                displayScreen("login")
                sectionReturn = returnToMagazine
                currentLogin = LoginPage(
                    activity = this,
                    scope = lifecycleScope,
                    api = api,
                    session = AuthSession(this),
                    onDone = MagazineWithProfile(this, returnToMagazine)
                ).also { it.show() }
            },
            onScreen = MagazineRecordScreen(this)
        ).also { it.show() }
    }

    /**
     * Episode items skip the detail page and play at once. Season and episode default to 1 and are
     * raised to at least 1; season_number 0 becomes season 1.
     */
    internal fun showDetail(
        item: JSONObject,
        origin: (() -> Unit)? = null,
        resumePlayback: PlaybackRequest? = null,
        restoredMagazine: TitleMagazinePage? = null,
        searchId: Long = 0L
    ) {
        if (item.optString("type").equals("episode", true)) {
            val season = item.optInt("season_number", 1).coerceAtLeast(1)
            val episode = item.optInt("episode_number", 1).coerceAtLeast(1)
            val path = "series/${item.optString("series_id")}/seasons/$season/episodes/$episode/play-links"
            play(
                path,
                name(item),
                englishName(item),
                item.optString("year"),
                item.optString("series_name"),
                season,
                episode,
                TvUi(this).poster(item)
            )
            return
        }
        // Back target: the given origin, else the previous detail's origin, else home; storing it
        // lets nested detail pages return along one chain.
        val returnTo: () -> Unit = origin ?: detailReturn ?: { home() }
        detailReturn = returnTo
        val base = if (isSeries(item)) "series" else "movies"
        val id = item.optString("id")
        val path = "$base/$id"
        displayScreen("detail", AppAnalytics.contentScreen("detail/$base", id))
        // The shell is built with the title before loading, so the heading shows while details are
        // fetched.
        shell(name(item))
        detailSearchId = searchId
        val signedIn = AuthSession(this).current() != null
        reconnectRefresh = { detail(item, searchId, returnTo) }
        load {
            val downloads = OfflineDownloads.get(this@MainActivity)
            val cached = downloads.detail(path)
            // Offline with a saved copy: use it; otherwise ask the server and fall back to the saved copy
            val details = if (!OfflineNetwork.connected(this@MainActivity) && cached != null) {
                cached
            } else {
                try {
                    api.get(path, contentToken())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (e is ApiMessageException && e.status in 400..499) throw e
                    cached ?: throw e
                }
            }
            // Paths of finished downloads, so the page can show which items are already available
            // offline.
            val offlinePaths = downloads.entries()
                .filter { it.complete }
                .map { it.title.playback.path }
                .toSet()
            val page = DetailPage(
                this@MainActivity,
                details,
                isSeries(item),
                returnTo,
                {
                    play(
                        "$path/play-links",
                        name(details),
                        englishName(details),
                        details.optString("year"),
                        "",
                        0,
                        0,
                        TvUi(this@MainActivity).poster(item)
                    )
                },
                DetailBookmarkAction(this@MainActivity, item, returnTo),
                { seasonNumber: Int, episodeNumber: Int, episodeTitle: String ->
                    play(
                        "$path/seasons/$seasonNumber/episodes/$episodeNumber/play-links",
                        episodeTitle,
                        englishName(details),
                        details.optString("year"),
                        name(item),
                        seasonNumber,
                        episodeNumber,
                        TvUi(this@MainActivity).poster(details)
                    )
                },
                { title: JSONObject -> detail(title, returnTo) },
                DetailPersonAction(this@MainActivity, item, returnTo),
                false,
                signedIn,
                "$path/play-links",
                DetailAddToListAction(details, this@MainActivity, item, returnTo),
                DetailMovieDownloadAction(this@MainActivity, path, details),
                DetailEpisodeDownloadAction(this@MainActivity, path, details),
                offlinePaths
            )
            currentDetail = page
            page.show()
            // Play links are requested early and any failure is ignored; this is skipped when a
            // magazine page is being restored.
            if (restoredMagazine == null) {
                lifecycleScope.launch {
                    try {
                        api.get("$path/play-links", contentToken())
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Prefetch only; the page loads the links again when needed
                    }
                }
            }
            // A title queued for the list picker opens it once its own detail page is shown
            pendingUserListTitle
                ?.takeIf { pending ->
                    pending.optString("id") == details.optString("id") &&
                        pending.optString("type") == if (isSeries(item)) "series" else "movie"
                }
                ?.let { pending ->
                    pendingUserListTitle = null
                    userListDialog = UserListForms.picker(this@MainActivity, lifecycleScope, api, pending)
                }
            page.bindReactions(ShowDetailKindHandler(this@MainActivity, page, path))
            // The title's magazine, user lists, comments, votes, related titles and bookmark load
            // in detailExtras, which leavePage cancels; a held playback starts after them.
            detailExtras = lifecycleScope.launch {
                DetailSession(this@MainActivity, page, item, path, returnTo, resumePlayback, restoredMagazine, signedIn).start(this)
            }
        }
    }

    internal fun userLists(state: UserListsState = UserListsState(), origin: (() -> Unit)? = null) {
        // Without an explicit origin, BACK returns to collections, to the account page, or home.
        val backTarget = origin ?: when (screen) {
            "collections" -> ({ collectionsDirectory() })
            "account" -> ({ openAccount(false) })
            else -> ({ home() })
        }
        // The public tab works without a session; other tabs first ask for sign-in and then reopen
        // the same state.
        if (state.tab != "public" && AuthSession(this).current() == null) {
            userListsLogin { userLists(state, backTarget) }
            return
        }
        withProfile {
            leavePage(); displayScreen("user-lists")
            currentUserLists = UserListsPage(
                activity = this,
                parent = lifecycleScope,
                api = api,
                state = state,
                onBack = backTarget,
                onNav = UserListsNavigate(this),
                onOpen = UserListsSelect(this, state, backTarget),
                onTitle = UserListsDetail(this, state, backTarget),
                onCreator = UserListsCreate(this, state, backTarget),
                onLogin = UserListsLogin(this, state, backTarget),
            )
            currentUserLists?.show()
        }
    }

    /**
     * profilesReady is reset so the first withProfile after sign-in fetches the profile gate. A
     * login that ends without a session drops any queued list title and goes home.
     */
    internal fun userListsLogin(next: () -> Unit) {
        leavePage()
        displayScreen("login")
        profilesReady = false
        currentLogin = LoginPage(
            activity = this,
            scope = lifecycleScope,
            api = api,
            session = AuthSession(this),
            onDone = {
                if (AuthSession(this).current() != null) withProfile(next)
                else { pendingUserListTitle = null; home() }
            },
        )
        currentLogin?.show()
    }

    internal fun categoriesDirectory(origin: (() -> Unit)? = null) {
        withProfile {
            leavePage()
            displayScreen("categories")
            // The origin is stored for BACK, and selection results also return to it, or home when
            // there is none.
            categoriesReturn = origin
            currentCategories = CategoriesPage(
                activity = this,
                scope = lifecycleScope,
                api = api,
                token = CategoriesTokenReference(this),
                state = categoriesState,
                onNav = CategoriesNavigateReference(this),
                onOpen = CategorySelected(this, origin ?: { home() }),
            )
            currentCategories?.show()
        }
    }

    /**
     * A category is a genre catalog listed under the categories key and titled with the category
     * name.
     */
    internal fun categoryCatalog(category: BrowseCategory, origin: (() -> Unit)?) {
        catalog("genre", categoryId = category.id, browseTitle = category.name, navKey = "categories", origin = origin)
    }

    internal fun collectionsDirectory(origin: (() -> Unit)? = null, searchTerm: String? = null) {
        leavePage(); displayScreen("collections")
        // BACK goes to origin or home; opening a collection returns to this directory with the
        // same origin and search term.
        val backTarget = origin ?: ({ home() })
        currentCollections = CollectionsPage(
            activity = this,
            scope = lifecycleScope,
            api = api,
            token = CollectionsTokenReference(this),
            state = collectionDirectoryState,
            onBack = backTarget,
            onNav = CollectionsNavigateReference(this),
            onOpen = { collection(it, origin = { collectionsDirectory(origin, searchTerm) }) },
            searchTerm = searchTerm,
        )
        currentCollections?.show()
    }

    internal fun collection(
        item: JSONObject,
        state: CollectionDetailState = CollectionDetailState(),
        origin: (() -> Unit)? = null,
    ) {
        // Same chain as detail pages: explicit origin, else the last collection origin, else home.
        val back = origin ?: collectionReturn ?: ({ home() })
        collectionReturn = back
        displayScreen("collection", AppAnalytics.contentScreen("collection", item.optString("id")))
        val target = name(item)
        shell(target)
        val id = item.optString("id")
        load {
            // A response without a data object leaves the bare shell.
            val data = api.get("collections/$id", contentToken()).optJSONObject("data") ?: return@load
            // The page is built only if the user is still on a collection screen when the response
            // arrives.
            if (screen == "collection") {
                CollectionPage(
                    activity = this,
                    target = data.optString("name").ifBlank { name(item) },
                    items = data.optJSONArray("items")?.objects() ?: emptyList(),
                    onBack = back,
                    onSelected = CollectionChoiceHandler(this, item, state, back),
                    // Copy of the item with the non-empty fields of the fetched collection laid over it
                    collection = JSONObject(item.toString()).apply {
                        data.keys().forEach { key ->
                            val value = data.opt(key)
                            // Example: item {name:"A", poster:"x"} with data {name:"", poster:"y",
                            // count:3} gives name "A", poster "y", count 3; blank strings and JSON
                            // null never overwrite.
                            if (value != null && value != JSONObject.NULL && (value !is String || value.isNotBlank())) put(key, value)
                        }
                    },
                    state = state,
                ).show()
            }
        }
    }

    internal fun promptBookmarkLogin(item: JSONObject, returnTo: () -> Unit) {
        // When bookmarkLoginMessage gives null, no dialog is shown.
        val prompt = bookmarkLoginMessage(false) ?: return
        AlertDialog.Builder(this).setTitle("ورود لازم است").setMessage(prompt)
            .setPositiveButton("ورود") { _, _ ->
                leavePage(); displayScreen("login")
                currentLogin = LoginPage(
                    this,
                    lifecycleScope,
                    api,
                    AuthSession(this),
                    PromptBookmarkLoginPage(this, item, returnTo),
                )
                currentLogin?.show()
            }
            .setNegativeButton("بستن", null)
            .show()
    }

    internal fun artist(
        person: JSONObject,
        origin: (() -> Unit)?,
        state: ArtistState = ArtistState(),
    ) {
        leavePage()
        val screenName = AppAnalytics.contentScreen("artist", person.optString("id"))
        displayScreen("artist", screenName)
        // artistReturn lets account, saved and history pages route back to this artist's origin.
        artistReturn = origin
        currentArtist = ArtistPage(
            activity = this,
            scope = lifecycleScope,
            repository = artistsRepository,
            person = person,
            onBack = origin ?: { home() },
            onOpen = { item, returnState ->
                detail(item) { artist(person, origin, returnState) }
            },
            state = state,
        )
        currentArtist?.show()
    }

    /**
     * Convenience overload that packs the arguments into a PlaybackRequest.
     */
    internal fun play(path: String, title: String, englishTitle: String = "", releaseYear: String = "", seriesTitle: String = "", seasonNumber: Int = 0, episodeNumber: Int = 0, poster: String = "") =
        play(PlaybackRequest(path, title, englishTitle, releaseYear, seriesTitle, seasonNumber, episodeNumber, poster))

    internal fun play(request: PlaybackRequest) {
        if (mandatoryUpdate) return
        // A request with requestedAt above 0 already went through here, for example before a
        // login, so it keeps its timestamp and search id and does not log "Play Requested" twice.
        val timedRequest = if (request.requestedAt > 0) request
        else request.copy(
            requestedAt = SystemClock.elapsedRealtime(),
            searchId = detailSearchId
        )
        lifecycleScope.launch {
            val offline = OfflineDownloads.get(this@MainActivity).completed(timedRequest.path)
            val mode = if (offline != null) "Offline" else "Online"
            if (request.requestedAt <= 0) AppAnalytics.quality(this@MainActivity, timedRequest.path, "Play Requested", mode)
            // A completed download plays offline even while online.
            if (offline != null) {
                launchOffline(offline, timedRequest)
                return@launch
            }
            // Without a download and without a connection, playback stops with a message and an
            // analytics error.
            if (!OfflineNetwork.connected(this@MainActivity)) {
                AppAnalytics.startupError(this@MainActivity, timedRequest.path, mode, "NO_NETWORK_OR_DOWNLOAD")
                Toast.makeText(this@MainActivity, "برای تماشای آفلاین، ابتدا دانلود این عنوان را کامل کنید.", Toast.LENGTH_LONG).show()
                return@launch
            }
            playOnline(timedRequest)
        }
    }

    internal fun playOnline(request: PlaybackRequest) {
        // Without a session, playback waits behind the playback login page; otherwise a profile is
        // settled first.
        if (AuthSession(this).current() == null) {
            openPlaybackLogin(request)
            return
        }
        withProfile { showPlay(request) }
    }

    internal fun openPlaybackLogin(request: PlaybackRequest) {
        // The return target is captured before leavePage tears down the current page.
        val returnDetail = detailReturn ?: { home() }
        leavePage()
        displayScreen("login")
        profilesReady = false
        profileToken = null
        pendingPlayback = request
        currentLogin = LoginPage(
            this,
            lifecycleScope,
            api,
            AuthSession(this),
            {
                // Only resume playback when the login actually produced a session
                val authorized = if (AuthSession(this).current() != null) request else null
                withProfile {
                    // The identity check clears pendingPlayback only if no other request has
                    // replaced it in the meantime.
                    if (pendingPlayback === request) pendingPlayback = null
                    // Playback resumes only when the login produced a session; otherwise BACK goes
                    // to the detail origin or home.
                    if (authorized != null) showPlay(authorized) else returnDetail()
                }
            },
            playbackTitle = request.seriesTitle.ifBlank { request.title }
        ).also(LoginPage::show)
    }

    /**
     * Uses load, so a newer load or leavePage cancels a playback that is still starting.
     */
    internal fun showPlay(request: PlaybackRequest) = load { playRequest(request) }

    internal fun showDownloads() {
        leavePage()
        displayScreen("downloads")
        // Opening a download shows its detail page; play and extras actions come from the helper
        // objects.
        currentDownloads = DownloadsPage(
            this,
            lifecycleScope,
            DownloadsNavigate(this),
            { title: OfflineTitle ->
                detail(title.playback.titleItem(), DownloadsReturnAction(this))
            },
            DownloadsPlayAction(this),
            DownloadsExtrasAction(this)
        ).also(DownloadsPage::show)
    }

    internal fun launchOffline(
        entry: OfflineEntry,
        request: PlaybackRequest
    ) {
        if (mandatoryUpdate) return
        // The saved playback request keeps its stored fields but takes this request's timestamp
        // and search id for analytics.
        val playback = entry.title.playback.copy(
            requestedAt = request.requestedAt,
            searchId = request.searchId
        )
        // The player starts at index 0 of the saved data, with the stored title fields passed as
        // extras.
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("offline_download_id", entry.title.id)
                .putExtra("data", entry.title.data.toString())
                .putExtra("index", 0)
                .putExtra("title", playback.title)
                .putExtra("title_en", playback.englishTitle)
                .putExtra("year", playback.year)
                .putExtra("key", playback.path)
                .putExtra("continue_poster", playback.poster)
                .putExtra("series_title", playback.seriesTitle)
                .putExtra("season_number", playback.season)
                .putExtra("episode_number", playback.episode)
                .putExtra("analytics_requested_at", playback.requestedAt)
                .putExtra("analytics_search_id", playback.searchId)
        )
    }

    fun downloadExtras(title: OfflineTitle) {
        // Only one preparation or dialog runs at a time; extra calls are ignored.
        if (downloadPreparation?.isActive == true) return
        if (downloadDialog?.isShowing == true) return
        if (!OfflineNetwork.connected(this)) {
            Toast.makeText(this, "برای دریافت فایل‌های همراه به اینترنت وصل شوید.", Toast.LENGTH_LONG).show()
            return
        }
        downloadPreparation = lifecycleScope.launch {
            val dialog = AlertDialog.Builder(this@MainActivity)
                .setMessage("در حال دریافت فایل‌های همراه…")
                .setNegativeButton("انصراف") { _, _ -> downloadPreparation?.cancel() }
                .create()
            // Cancelling the dialog, by button or BACK, cancels the job, which dismisses the
            // dialog through the cancellation branch.
            dialog.setOnCancelListener { downloadPreparation?.cancel() }
            downloadDialog = dialog
            dialog.show()
            try {
                val downloads = OfflineDownloads.get(this@MainActivity)
                val entry = downloads.entries().firstOrNull { it.title.id == title.id }
                    ?: error("دانلود در دسترس نیست.")
                val payload = api.playback(title.playback.path)
                val data = payload.optJSONObject("data") ?: payload
                val streams = data.optJSONArray("streams")?.objects().orEmpty()
                val reference = title.data.optJSONArray("streams")?.optJSONObject(0)
                // Prefer the stream with the saved URL, then one with the same audio type.
                val stream = streams.firstOrNull { it.optString("url") == reference?.optString("url") }
                    ?: streams.firstOrNull { it.optString("audio_type") == reference?.optString("audio_type") }
                    ?: error("صدای این دانلود در دسترس نیست.")
                downloads.completeAssets(entry, data, stream)
                dialog.dismiss()
                showDownloads()
            } catch (e: CancellationException) {
                dialog.dismiss()
                throw e
            } catch (_: PlaybackLoginRequired) {
                dialog.dismiss()
                userListsLogin { downloadExtras(title) }
            } catch (_: Exception) {
                Toast.makeText(this@MainActivity, "فایل‌های همراه دریافت نشد. دوباره تلاش کنید.", Toast.LENGTH_LONG).show()
                dialog.dismiss()
            }
        }
    }

    fun downloadTitle(request: PlaybackRequest, detail: JSONObject) {
        // Ignored while an extras preparation runs; the suspend overload with four arguments does
        // the work.
        if (downloadPreparation?.isActive == true) return
        lifecycleScope.launch { downloadTitle(OfflineDownloads.get(this@MainActivity), this@MainActivity, request, detail) }
    }

    fun contentToken(): String? {
        val session = AuthSession(this)
        val account = session.current() ?: return null
        // The account token is returned only for a restricted profile; otherwise content requests
        // get null even while signed in.
        return account.token.takeIf { session.profileRestricted() }
    }

    fun withProfile(block: () -> Unit) {
        val account = AuthSession(this).current()
        // Signed out: profile state is reset and block runs at once.
        if (account == null) { profilesReady = false; profileToken = null; block(); return }
        // Offline, or already refreshed for this token, the stored gate decides whether the picker
        // comes first.
        if (!OfflineNetwork.connected(this) || profilesReady && profileToken == account.token) {
            if (AuthSession(this).needsProfileChoice()) showProfiles(block) else block()
            return
        }
        // A newer call replaces an in-flight profile refresh, so only the latest block runs.
        profileJob?.cancel()
        profileJob = lifecycleScope.launch {
            try {
                val payload = api.get("auth/me", account.token)
                val session = AuthSession(this@MainActivity)
                session.refresh(payload, account.token)
                // If the session changed during the request, block is not run.
                if (session.current()?.token != account.token) return@launch
                val gate = AuthPayload.viewing(payload)
                AuthSession(this@MainActivity).saveGate(gate)
                profilesReady = true
                profileToken = account.token
                profileJob = null
                if (gate.chooseProfile) showProfiles(block) else block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A 401 clears the session; any failure still marks profiles ready, so later
                // navigation does not retry until the network observer resets the flag.
                if (e is ApiMessageException && e.status == 401) AuthSession(this@MainActivity).clear(account.token)
                profilesReady = true
                profileToken = account.token
                profileJob = null
                if (AuthSession(this@MainActivity).needsProfileChoice()) showProfiles(block) else block()
            }
        }
    }

    /**
     * The second callback continues only once the picker has left no profile choice pending.
     */
    internal fun showProfiles(then: () -> Unit) {
        leavePage()
        displayScreen("profiles")
        currentProfiles = ProfilePickerPage(
            this, lifecycleScope, api, AuthSession(this), then,
            { if (!AuthSession(this).needsProfileChoice()) then() }, ShowProfilesNavigate(this),
        ).also { it.show() }
    }
}
