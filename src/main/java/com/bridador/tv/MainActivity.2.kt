package com.bridador.tv

import android.app.AlertDialog
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job

class MainActivity : ComponentActivity() {
    lateinit var api: Api
    private var job: Job? = null
    private var heroRequest: Job? = null
    private var reconnectRefresh: (() -> Unit)? = null

    // ── Screen state — there are no routes, only these modules ────────────────
    var currentHome: HomePage? = null
    private var currentMagazine: MagazinePage? = null
    private var currentDownloads: DownloadsPage? = null
    // A playback held until the detail page it belongs to is shown.
    private var pendingPlayback: PlaybackRequest? = null
    private var currentNotifications: NotificationsPage? = null
    private var currentRequests: TitleRequestPage? = null
    private var currentProfiles: ProfilePickerPage? = null
    private var currentDiscovery: DiscoveryPage? = null
    private var currentCategories: CategoriesPage? = null
    private var currentCollections: CollectionsPage? = null
    private var categoriesState: CategoriesState = CategoriesState()
    private var categoriesReturn: (() -> Unit)? = null
    private var currentArtist: ArtistPage? = null
    private var artistReturn: (() -> Unit)? = null
    private var currentArtists: ArtistsPage? = null
    private var currentSearch: SearchPage? = null
    // ── Detail-page extras: trailers + the season's episode list ────────────
    // Cancelled whenever another page opens.
    var detailExtras: Job? = null
    private var detailReturn: (() -> Unit)? = null
    private var detailSearchId: Long = 0L
    private var profileJob: Job? = null
    // ── Account module ───────────────────────────────────────────────────────
    var currentLogin: LoginPage? = null
    private var currentAccount: AccountPage? = null
    private var accountReturn: (() -> Unit)? = null
    private var currentWatchlist: WatchlistPage? = null
    private var currentHistory: WatchHistoryPage? = null
    var currentDetail: DetailPage? = null
    var currentCatalog: CatalogPage? = null
    private var currentUserLists: UserListsPage? = null
    var userListDialog: AlertDialog? = null
    // The home shelves beyond the first window; one request per kind at a time.
    private var homeArtistsJob: Job? = null
    private var homeCollectionsJob: Job? = null
    private var homeCategoriesJob: Job? = null
    private var sectionReturn: (() -> Unit)? = null
    // The screen currently displayed.
    var screen: String = "home"

    /**
     * Disposes every page module and cancels its requests before another page is shown, so a late
     * result cannot draw over the new screen. It also drops the pending playback and the per-page
     * return and reconnect hooks.
     */
    fun leavePage() {
        detailSearchId = 0L
        reconnectRefresh = null
        currentMagazine?.dispose(); currentMagazine = null
        currentDownloads?.dispose(); currentDownloads = null
        pendingPlayback = null
        currentDiscovery?.dispose(); currentDiscovery = null
        currentCategories?.dispose(); currentCategories = null
        currentCollections?.dispose(); currentCollections = null
        userListDialog?.dismiss(); userListDialog = null
        currentUserLists?.dispose(); currentUserLists = null
        profileJob?.cancel(); profileJob = null
        job?.cancel()
        heroRequest?.cancel()
        detailExtras?.cancel()
        currentHome?.dispose()
        currentArtist?.dispose()
        currentArtists?.dispose()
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
        sectionReturn = null
        currentCatalog?.dispose(); currentCatalog = null
    }

    // ── Root navigation ──────────────────────────────────────────────────────
    fun navigate(key: String) {
        // Unknown keys are ignored and the current screen stays.
        when (key) {
            "my-lists" -> userLists(UserListsState("owned"))
            "account" -> openAccount()
            "search" -> search()
            "artists" -> artistsDirectory()
            "magazine" -> magazine()
            "home" -> home()
            "kids" -> catalog("genre", label = "\u0627\u0646\u06cc\u0645\u06cc\u0634\u0646", key = "kids")
            "saved" -> openSaved()
            "discover" -> discovery()
            "user-lists" -> userLists()
            "history" -> openHistory()
            "categories" -> {
                // Entering categories from the root always starts from a fresh state. Returning
                // from the account reuses categoriesReturn instead.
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
        withProfile {
            // A restored state only applies to the same server, account and profile.
            val scope = listOf(
                api.base,
                AuthSession(this).current()?.token ?: "",
                prefs.getString("auth_profile_id", "") ?: "",
                prefs.getString("auth_profile_ceiling", "all") ?: "",
            )
            // A state saved under another server, token, profile id or ceiling is dropped.
            // Switching profiles therefore starts discovery from a fresh DiscoveryState.
            val state = restored?.takeIf { it.scope == scope } ?: DiscoveryState(scope)
            leavePage()
            displayScreen("discover")
            val page = DiscoveryPage(this, lifecycleScope, api, state,
                { navigate(it) },
                { title ->
                    detailReturn = { discovery(state) }
                    openTitle(title)
                })
            currentDiscovery = page
            page.show()
        }
    }

    // ── Auth / account ───────────────────────────────────────────────────────
    fun openAccount(remember: Boolean = true) {
        if (screen == "account") return
        // The tab matches the screen being left, so notifications and requests reopen on their own
        // tab. Anything else opens on the watchlist.
        val tab = when (screen) {
            "notifications" -> "notifications"
            "requests" -> "requests"
            else -> "watchlist"
        }
        // Watchlist, notifications and requests are tabs of the account module, so leaving one of
        // them keeps the earlier accountReturn. Back then goes to the page shown before the
        // account was entered. The same holds when remember is false.
        if (remember && screen != "watchlist" && screen != "notifications" && screen != "requests") {
            // Artist and detail pages reuse their own return lambdas, so leaving the account lands
            // where their back action would.
            accountReturn = when (screen) {
                "artist" -> artistReturn ?: { home() }
                "detail" -> detailReturn ?: { home() }
                "movies" -> { { catalog("movies") } }
                "search" -> { { search() } }
                "series" -> { { catalog("series") } }
                "artists" -> { { artistsDirectory() } }
                "home" -> { { home() } }
                "kids" -> { { catalog("genre", label = "\u0627\u0646\u06cc\u0645\u06cc\u0634\u0646", key = "kids") } }
                "saved" -> { { openSaved(false) } }
                "history" -> { { openHistory(false) } }
                "categories" -> { { categoriesDirectory(categoriesReturn) } }
                else -> sectionReturn ?: { home() }
            }
        }
        // leavePage() runs only after accountReturn is captured, because it clears sectionReturn,
        // which the else branch above reads.
        leavePage()
        // Set before the session check, so the login page also counts as the account screen and a
        // repeat openAccount() returns early.
        screen = "account"
        val session = AuthSession(this)
        // With no session, the login page takes the account's place. Finishing it runs
        // accountReturn, or home() if none was recorded.
        if (session.current() == null) {
            recordScreen("login")
            currentLogin = LoginPage(this, lifecycleScope, api, session, {
                (accountReturn ?: { home() }).invoke()
            }).also { it.show() }
            return
        }
        recordScreen("account")
        currentAccount = AccountPage(this, lifecycleScope, api, session,
            { (accountReturn ?: { home() }).invoke() },
            { showWatchlist() },
            { showNotifications() },
            { openHistory() },
            { showTitleRequests() },
            { navigate(it) },
            initialTab = tab,
            onSwitchProfile = { showProfiles { home() } },
        ).also { it.show() }
    }
}
