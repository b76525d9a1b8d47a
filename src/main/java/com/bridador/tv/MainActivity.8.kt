package com.bridador.tv

import android.app.AlertDialog
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    internal lateinit var api: Api
    internal var screen = "home"
    private var profilesReady = false
    internal var currentLogin: LoginPage? = null
    internal var pendingUserListTitle: JSONObject? = null
    private var currentCollections: CollectionsPage? = null
    private var currentCategories: CategoriesPage? = null
    private var currentUserLists: UserListsPage? = null
    private var currentArtist: ArtistPage? = null
    private var artistReturn: (() -> Unit)? = null
    private var categoriesReturn: (() -> Unit)? = null
    private var categoriesState = CategoriesState()
    private var collectionDirectoryState = CollectionsState()
    private var collectionReturn: (() -> Unit)? = null

    internal fun userLists(state: UserListsState, origin: (() -> Unit)? = null) {
        // The back target is chosen from the screen that is still showing, before displayScreen
        // below changes it to "user-lists". An explicit origin always wins.
        val backTarget = origin ?: when (screen) {
            "collections" -> ({ collectionsDirectory() })
            "account" -> ({ openAccount(false) })
            else -> ({ home() })
        }
        // Only the "public" tab is open without a session. Other tabs go through login and then
        // re-enter with the same state and back target.
        if (state.tab != "public" && AuthSession(this).current() == null) {
            userListsLogin { userLists(state, backTarget) }
            return
        }
        withProfile {
            leavePage(); displayScreen("user-lists")
            currentUserLists = UserListsPage(
                activity = this,
                scope = lifecycleScope,
                api = api,
                state = state,
                onBack = backTarget,
                onMessage = { message -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show() },
                onSearch = { query -> collectionsDirectory({ userLists(state, backTarget) }, query) },
                onItemSelected = { item -> detail(item) { userLists(state, backTarget) } },
                onTabChanged = { nextTab -> userLists(state.copy(tab = nextTab), backTarget) },
                onRefresh = { userLists(state, backTarget) },
            )
            currentUserLists?.show()
        }
    }

    internal fun userListsLogin(next: () -> Unit) {
        leavePage()
        displayScreen("login")
        profilesReady = false
        // After login, a present session continues to next once a profile is settled. Otherwise
        // any pending list title is dropped and the app goes home.
        currentLogin = LoginPage(
            activity = this,
            scope = lifecycleScope,
            api = api,
            manager = AuthSession(this),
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
            categoriesReturn = origin
            currentCategories = CategoriesPage(
                activity = this,
                scope = lifecycleScope,
                api = api,
                contentToken = { contentToken() },
                state = categoriesState,
                onMessage = { message -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show() },
                onSelected = { category -> categoryCatalog(category, origin) },
            )
            currentCategories?.show()
        }
    }

    internal fun categoryCatalog(category: BrowseCategory, origin: (() -> Unit)?) {
        catalog("genre", id = category.id, title = category.name, from = "categories", origin = origin)
    }

    internal fun collectionsDirectory(origin: (() -> Unit)? = null, searchTerm: String? = null) {
        leavePage(); displayScreen("collections")
        val backTarget = origin ?: ({ home() })
        currentCollections = CollectionsPage(
            activity = this,
            scope = lifecycleScope,
            api = api,
            contentToken = { contentToken() },
            state = collectionDirectoryState,
            onBack = backTarget,
            onMessage = { message -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show() },
            onSelected = { collection(it, origin = { collectionsDirectory(origin, searchTerm) }) },
            initialSearch = searchTerm,
        )
        currentCollections?.show()
    }

    internal fun collection(
        item: JSONObject,
        state: CollectionDetailState = CollectionDetailState(),
        origin: (() -> Unit)? = null,
    ) {
        // Without an origin, the last stored return is reused, falling back to home. Storing it
        // lets later calls without an origin still go back to the same place.
        val back = origin ?: collectionReturn ?: ({ home() })
        collectionReturn = back
        displayScreen("collection", AppAnalytics.contentScreen("collection", item.optString("id")))
        val target = name(item)
        shell(target)
        val id = item.optString("id")
        load {
            // A response without "data" leaves only the shell on screen.
            val data = api.get("collections/$id", contentToken()).optJSONObject("data") ?: return@load
            // The load is asynchronous. If the user has moved to another screen meanwhile, the
            // page is not shown over it.
            if (screen == "collection") {
                CollectionPage(
                    activity = this,
                    target = data.optString("name").ifBlank { name(item) },
                    items = data.optJSONArray("items")?.let { objects(it) } ?: emptyList(),
                    onBack = back,
                    onSelected = { selected -> detail(selected) { collection(item, state, back) } },
                    // Copy of the item with the non-empty fields of the fetched collection laid over it
                    collection = JSONObject(item.toString()).apply {
                        data.keys().forEach { key ->
                            val value = data.opt(key)
                            // Nulls, JSON nulls and blank strings from the fetch never overwrite
                            // the item's values. For example, an item name "A" with a fetched name
                            // "" keeps "A".
                            if (value != null && value != JSONObject.NULL && (value !is String || value.isNotBlank())) put(key, value)
                        }
                    },
                    state = state,
                ).show()
            }
        }
    }

    internal fun promptBookmarkLogin(item: JSONObject, returnTo: () -> Unit) {
        // With no message there is nothing to prompt, so no dialog appears.
        val prompt = bookmarkLoginMessage(false) ?: return
        AlertDialog.Builder(this).setTitle("ورود لازم است").setMessage(prompt)
            .setPositiveButton("ورود") { _, _ ->
                leavePage(); displayScreen("login")
                // After this login the same item's detail opens again, keeping its return action.
                currentLogin = LoginPage(
                    this,
                    lifecycleScope,
                    api,
                    AuthSession(this),
                    { detail(item, returnTo) },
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
        artistReturn = origin
        // The returned ArtistState is passed back in when coming back from a detail, so the artist
        // page can restore where the user was.
        currentArtist = ArtistPage(
            activity = this,
            scope = lifecycleScope,
            artists = artistsRepository,
            value = person,
            onBack = origin,
            onSelected = { item, returnState ->
                detail(item) { artist(person, origin, returnState) }
            },
            state = state,
        )
        currentArtist?.show()
    }

    internal fun play(path: String, title: String, englishTitle: String = "", releaseYear: String = "", seriesTitle: String = "", seasonNumber: Int = 0, episodeNumber: Int = 0, poster: String = "") =
        play(PlaybackRequest(path, title, englishTitle, releaseYear, seriesTitle, seasonNumber, episodeNumber, poster))
}
