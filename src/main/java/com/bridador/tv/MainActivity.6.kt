package com.bridador.tv

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope
import org.json.JSONObject

// This file shows part 6 of 10 of the MainActivity class. It holds the update check and
// prompt, the name helpers, and the code that opens the artist, catalog and search pages.
// The other members of the class are in the other parts.
// Members used here and declared in other parts:
//   artistsRepository, catalogRepository, prefs
//   leavePage(), displayScreen(screen, path), home(...)
//   detail(item, searchId, origin), showDetail(...)
//   collectionsDirectory(origin, searchTerm), collection(...), artist(...)
//   withProfile(block)
class MainActivity : ComponentActivity() {
    private lateinit var api: Api
    private var currentCatalog: CatalogPage? = null
    private var currentArtists: ArtistsPage? = null
    private var currentSearch: SearchPage? = null
    private var collectionDirectoryState = CollectionsState()
    private var detailReturn: (() -> Unit)? = null
    private var sectionReturn: (() -> Unit)? = null
    private var reconnectRefresh: (() -> Unit)? = null
    private var mandatoryUpdate = false
    private var mandatoryUpdatePayload: String? = null
    private var updatePrompt: UpdatePrompt? = null

    private fun artistsDirectory(restored: ArtistsState? = null, origin: (() -> Unit)? = null) {
        leavePage()
        displayScreen("artists")
        detailReturn = null
        sectionReturn = origin
        // Going back from an artist reopens this directory with the state captured at selection
        // and the same origin.
        val artistsPage = ArtistsPage(
            this,
            lifecycleScope,
            artistsRepository,
            ::home,
            { person, state -> artist(person, { artistsDirectory(state, origin) }) },
            restored ?: ArtistsState()
        )
        currentArtists = artistsPage
        artistsPage.show()
    }

    private fun catalog(
        kind: String,
        restored: CatalogState? = null,
        genre: String? = null,
        origin: (() -> Unit)? = null,
        navKey: String = kind,
        browseTitle: String? = null,
        categoryId: String? = null,
        searchId: Long = 0L
    ) = withProfile { showCatalog(kind, restored, genre, origin, navKey, browseTitle, categoryId, searchId) }

    private fun showCatalog(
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
        // A category view reports the category screen with its id instead of the nav key.
        if (categoryId == null) displayScreen(navKey) else displayScreen("category", AppAnalytics.contentScreen("category", categoryId))
        detailReturn = null
        sectionReturn = origin
        // Without an origin, the page's back action goes home.
        val catalogPage = CatalogPage(
            this,
            lifecycleScope,
            catalogRepository,
            kind,
            ::home,
            { item, sourceState ->
                recordSearchSelection(item, searchId)
                // Going back from the detail rebuilds this catalog with the state it had when the
                // item was picked.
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
                catalogPage.state.copy(selectedId = null),
                genre, origin, navKey, browseTitle, categoryId
            )
        }
        currentCatalog = catalogPage
        catalogPage.show()
    }

    private fun search(restored: SearchState? = null) = withProfile { showSearch(restored) }

    private fun showSearch(restored: SearchState? = null) {
        leavePage()
        displayScreen("search")
        detailReturn = null
        SearchPage(
            this,
            lifecycleScope,
            api,
            ::home,
            { item, state ->
                recordSearchSelection(item, state.analyticsSearchId)
                // Collections open their own page and everything else opens a detail page. Both
                // return to search with its state kept.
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
            ::home
        ).also { currentSearch = it }.show()
    }

    private fun recordSearchSelection(item: JSONObject, id: Long) {
        // Maps the result type to an analytics path segment. "serie" counts as series, and any
        // other or missing type is logged as "artist". A movie with id 42 gives screen
        // "search/movies" with id "42".
        val type = when (item.optString("type")) {
            "movie" -> "movies"
            "series", "serie" -> "series"
            "collection" -> "collection"
            else -> "artist"
        }
        AppAnalytics.searchResultOpened(this, id, AppAnalytics.contentScreen("search/$type", item.optString("id")))
    }

    private fun detail(item: JSONObject, origin: (() -> Unit)? = null) = withProfile { showDetail(item, origin) }

    private suspend fun pendingUpdate(): UpdateOffer? {
        val current = installedVersionCode()
        val manifest = api.releaseCheck(current)
        // Returns null when UpdateDecision makes no offer. The dismissed version code, 0 when
        // nothing was dismissed, goes into that decision. Only a mandatory offer keeps the raw
        // manifest JSON in mandatoryUpdatePayload.
        return UpdateDecision.offer(current, manifest, prefs.getLong("dismissed_update_version_code", 0L))?.also { offer -> if (offer.mandatory) mandatoryUpdatePayload = manifest.toString() }
    }

    /**
     * API 33 added the PackageInfoFlags overload and deprecated the int-flag one, hence the
     * suppression.
     */
    @Suppress("DEPRECATION")
    private fun installedVersionCode(): Long = PackageInfoCompat.getLongVersionCode(if (Build.VERSION.SDK_INT >= 33) packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0)) else packageManager.getPackageInfo(packageName, 0))

    private fun showUpdate(offer: UpdateOffer) {
        // If updatePrompt returns null, nothing changes and any earlier prompt stays up.
        // Dismissing stores the offer's version code. Leaving a mandatory prompt clears all update
        // state and goes home.
        val prompt = AppDistribution.updatePrompt(this, offer, onDismiss = { prefs.edit().putLong("dismissed_update_version_code", offer.versionCode).apply(); mandatoryUpdate = false }, onMandatoryLeave = { mandatoryUpdate = false; mandatoryUpdatePayload = null; updatePrompt = null; home() }) ?: return
        mandatoryUpdate = offer.mandatory
        // Closes the earlier prompt before replacing it, so only one prompt stays referenced.
        updatePrompt?.dismiss()
        updatePrompt = prompt
        prompt.show()
    }

    /**
     * Uses "title" only when the "name" key is absent.
     */
    fun name(item: JSONObject) = item.optString("name", item.optString("title"))
    /**
     * A missing or blank value, or the literal text "null" in any case (org.json returns that for
     * JSON null), gives an empty string.
     */
    private fun englishName(item: JSONObject) = item.optString("name_en").trim().takeIf { it.isNotEmpty() && !it.equals("null", true) }.orEmpty()
    /**
     * Case-insensitive, and "serie" is treated the same as "series".
     */
    fun isSeries(item: JSONObject) = item.optString("type").lowercase() == "series" || item.optString("type").lowercase() == "serie"
}
