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
import kotlinx.coroutines.Job
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    lateinit var api: Api; var currentCatalog: CatalogPage? = null
    var currentDetail: DetailPage? = null; var currentLogin: LoginPage? = null; var currentHome: HomePage? = null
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
    private var root: LinearLayout? = null; var body: LinearLayout? = null
    private var reconnectRefresh: (() -> Unit)? = null
    private var stopNetworkObserver: (() -> Unit)? = null
    private var mandatoryUpdatePayload: String? = null
    var mandatoryUpdate = false; private set
    private var updatePrompt: UpdatePrompt? = null
    // Origin that BACK returns to from a detail page.
    private var detailReturn: (() -> Unit)? = null
    private var detailSearchId = 0L
    var detailExtras: Job? = null
    private var accountReturn: (() -> Unit)? = null
    private var artistReturn: (() -> Unit)? = null
    private var categoriesReturn: (() -> Unit)? = null
    private var collectionReturn: (() -> Unit)? = null
    private var sectionReturn: (() -> Unit)? = null
    private var homeArtistsJob: kotlinx.coroutines.Job? = null
    private var homeCategoriesJob: Job? = null
    private var homeCollectionsJob: Job? = null
    private var historyReturn: (() -> Unit)? = null
    private var analyticsPath: String? = null
    private var pendingPlayback: PlaybackRequest? = null
    var pendingUserListTitle: JSONObject? = null
    private var profileJob: Job? = null
    private var profileToken: String? = null
    private var profilesReady = false
    private var categoriesState = CategoriesState()
    private var collectionDirectoryState = CollectionsState()
    private val watchlistState = WatchlistState()
    private val historyState = WatchlistState()
    /**
     * Lazy so api, set in onCreate, exists before first use.
     */
    internal val artistsRepository by lazy { ArtistsRepository(api) }
    /**
     * The profile token is read through a lambda rather than captured at construction, so later
     * profile changes are visible.
     */
    private val catalogRepository by lazy { CatalogRepository(api) { profileToken.orEmpty() } }
    internal val magazineRepository by lazy { MagazineRepository(api) { profileToken.orEmpty() } }
    private val prefs: SharedPreferences by lazy { getSharedPreferences("bridador", MODE_PRIVATE) }
    var downloadDialog: AlertDialog? = null
    var downloadPreparation: Job? = null
    var userListDialog: AlertDialog? = null
    private var boxes: List<JSONObject> = emptyList()
    var sliders: List<JSONObject> = emptyList(); var screen = "home"
    private var heroRequest: kotlinx.coroutines.Job? = null; private var job: kotlinx.coroutines.Job? = null
    private var renderedLightMode = false
    private val ink: Int get() = TvPalette(this).ink; private val mint = Color.rgb(38, 217, 176)
    /**
     * Converts dp to pixels and truncates; 12 dp at density 2.0 gives 24 px, and at 1.5 gives 18
     * px.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
    override fun onCreate(state: Bundle?) {
        // The theme must be chosen before super.onCreate so it applies to this activity; the
        // recorded value is later compared with the setting to spot a change.
        renderedLightMode = UserSettings(this).lightMode
        setTheme(if (renderedLightMode) R.style.AppTheme_Light else R.style.AppTheme)
        super.onCreate(state); window.setBackgroundDrawableResource(R.drawable.startup_background)
        api = Api(this); AccountPlaybackProgress.migrateLegacy(this)
        // A regained connection clears profilesReady so the page's refresh rebuilds profiles,
        // except while a mandatory update blocks the app.
        stopNetworkObserver = OfflineNetwork.observe(this) { available ->
            if (available && !mandatoryUpdate) { profilesReady = false; reconnectRefresh?.invoke() }
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // BACK does nothing during a mandatory update; otherwise the navigation shell may
                // consume it first by returning focus to content.
                if (mandatoryUpdate) return
                (findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as? TvNavigationShell)
                    ?.let { if (it.returnToContent()) return }
                when {
                    screen == "magazine" -> currentMagazine?.back()
                    screen == "user-lists" -> currentUserLists?.back()
                    screen == "profiles" -> currentProfiles?.back()
                    screen == "watchlist" || screen == "notifications" -> openAccount()
                    screen == "saved" -> home()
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
        // Saved state wins over intent extras. The extras are removed so a later recreation does
        // not replay the same navigation or playback login.
        val offlineNavigation = state?.getString("offline_navigation") ?: intent.getStringExtra("navigation")
        intent.removeExtra("navigation")
        val endedPlayback = state?.getString("playback_login") ?: intent.getStringExtra("playback_login")
        val loginPlayback = PlaybackRequest.decode(endedPlayback)
        intent.removeExtra("playback_login")
        val interrupted = restoreMandatoryUpdate(state)
        // Startup priority is an interrupted mandatory update, then a playback login, then offline
        // navigation, then a home-channel link, and otherwise home.
        if (interrupted != null) {
            setContentView(StartupSplash(this)); showUpdate(interrupted)
        } else if (loginPlayback != null) {
            openPlaybackLogin(loginPlayback)
        } else if (offlineNavigation != null) {
            navigate(offlineNavigation)
        } else if (!openHomeChannelIntent(intent)) {
            // The splash shows only on a fresh start; a recreated activity goes straight to home.
            if (state == null) setContentView(StartupSplash(this))
            home(null, state == null)
        }
        checkForUpdate()
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent); setIntent(intent)
        // Intents are ignored during a mandatory update or after a theme change, since onResume
        // will recreate the activity anyway.
        if (!mandatoryUpdate && renderedLightMode == UserSettings(this).lightMode) {
            val offlineNavigation = intent.getStringExtra("navigation")
            intent.removeExtra("navigation")
            val endedPlayback = PlaybackRequest.decode(intent.getStringExtra("playback_login"))
            intent.removeExtra("playback_login")
            when {
                endedPlayback != null -> openPlaybackLogin(endedPlayback)
                offlineNavigation != null -> navigate(offlineNavigation)
                !openHomeChannelIntent(intent) -> home()
            }
        }
    }

    private fun openHomeChannelIntent(intent: Intent): Boolean {
        // Only VIEW intents with a recognised destination are handled; BACK from the opened detail
        // page goes home.
        if (intent.action != Intent.ACTION_VIEW) return false
        val destination = HomeChannelContent.destination(intent.dataString) ?: return false
        detail(JSONObject().put("type", destination.first).put("id", destination.second)) { home() }
        return true
    }

    // Coming back from running a title, reflect saved progress on its tile.
    override fun onResume() { super.onResume()
        // The return skips refreshing views that recreate() is about to discard.
        if (renderedLightMode != UserSettings(this).lightMode) { renderedLightMode = UserSettings(this).lightMode; recreate(); return }
        updatePrompt?.onHostResume()
        currentDetail?.refreshProgress(); currentHome?.refreshContinue()
        // The current screen is reported to analytics again on every resume.
        if (!mandatoryUpdate) analyticsPath?.let { AppAnalytics.screen(this, it) } }

    override fun onSaveInstanceState(state: Bundle) {
        // Of all screens only downloads is restored as offline navigation. Pending playback and
        // the update payload are saved so they survive recreation.
        if (screen == "downloads") state.putString("offline_navigation", "downloads")
        pendingPlayback?.let { state.putString("playback_login", it.encode()) }
        if (mandatoryUpdate) mandatoryUpdatePayload?.let { state.putString("mandatory_update_payload", it) }
        super.onSaveInstanceState(state)
    }

    /**
     * The network observer is stopped and download work cancelled so neither calls back into a
     * destroyed activity.
     */
    override fun onDestroy() { stopNetworkObserver?.invoke(); downloadPreparation?.cancel(); downloadDialog?.dismiss(); leavePage(); updatePrompt?.dismiss(); super.onDestroy() }
    private fun shape(color: Int, stroke: Int = color) = GradientDrawable().apply { setColor(TvPalette(this@MainActivity).surface(color)); cornerRadius = dp(12).toFloat(); setStroke(dp(2), TvPalette(this@MainActivity).surface(stroke)) }
    private fun text(s: String, size: Float = 18f) = TextView(this).apply { text = s; textSize = size; setTextColor(TvPalette(this@MainActivity).foreground); gravity = Gravity.START; setPadding(dp(8), dp(6), dp(8), dp(6)) }
    internal fun button(label: String, action: () -> Unit) = Button(this).apply {
        text = label; textSize = 15f; isAllCaps = false; setTextColor(TvPalette(this@MainActivity).foreground); background = shape(Color.rgb(25,34,49)); setPadding(dp(18), dp(6), dp(18), dp(6))
        // A focused button gets a mint border and grows 4% over 120 ms; losing focus restores
        // both.
        setOnFocusChangeListener { _, f -> background = shape(if (f) Color.rgb(27,65,65) else Color.rgb(25,34,49), if (f) mint else Color.rgb(25,34,49)); animate().scaleX(if (f) 1.04f else 1f).scaleY(if (f) 1.04f else 1f).setDuration(120).start() }
        setOnClickListener { action() }
    }
}
