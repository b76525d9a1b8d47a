package com.bridador.tv

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope

class MainActivity : ComponentActivity() {
	var screen = "home"
	var currentLogin: LoginPage? = null
	private val watchlistState = WatchlistState()
	private var currentWatchlist: WatchlistPage? = null
    lateinit var api: Api

	private var sectionReturn: (() -> Unit)? = null
	private var detailReturn: (() -> Unit)? = null
	private var artistReturn: (() -> Unit)? = null

	private var categoriesReturn: (() -> Unit)? = null

	fun showWatchlist() {
		// Entering from a detail page keeps the existing watchlist state. Any other entry clears
		// it so the list starts fresh.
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
			auth = AuthSession(this),
			load = ::watchlistQuery,
			state = watchlistState,
			onOpen = { detail(it) { showWatchlist() } },
		)
		currentWatchlist = page
		page.show()
	}

    /**
     * With remember false, backing out of sign-in always goes home instead of to the current
     * screen.
     */
    private fun openSaved(remember: Boolean = true) {
        // Already on the saved screen, so nothing is rebuilt and the state is not cleared.
        if (screen == "saved") return
        // Where to go if the viewer backs out of the sign-in page
        val fallback = if (remember) when (screen) {
            "home" -> ({ home() })
            "movies" -> ({ catalog("movies") })
            "series" -> ({ catalog("series") })
            "kids" -> ({ catalog("genre", genre = "انیمیشن", screenName = "kids") })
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
        // The fallback is captured before leavePage. After sign-in, savedEntry is checked again,
        // and fallback runs only when it still does not allow the saved list.
        if (savedEntry(AuthSession(this).current() != null) == SavedEntry.Login) {
            leavePage()
            displayScreen("login")
            val page = LoginPage(
                activity = this,
                scope = lifecycleScope,
                api = api,
                auth = AuthSession(this),
                onAuthenticated = {
                    if (savedEntry(AuthSession(this).current() != null) == SavedEntry.Bookmarks) showSaved() else fallback()
                },
            )
            currentLogin = page
            page.show()
            return
        }
        showSaved()
    }

    fun showSaved() {
        val preserve = screen == "detail"
        leavePage()
        if (!preserve) watchlistState.clear()
        displayScreen("saved")
        val page = WatchlistPage(
            activity = this,
            scope = lifecycleScope,
            api = api,
            auth = AuthSession(this),
            load = ::savedQuery,
            state = watchlistState,
            kind = "saved",
            title = "نشان‌شده‌های من",
            subtitle = "فیلم و سریال‌هایی که در حساب نمایش ذخیره کرده‌اید",
            onBack = { home() },
            onOpen = { detail(it) { showSaved() } },
        )
        currentWatchlist = page
        page.show()
    }

}
