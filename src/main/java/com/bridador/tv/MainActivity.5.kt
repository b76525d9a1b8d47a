package com.bridador.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private var job: Job? = null
    private var detailReturn: (() -> Unit)? = null
    internal var currentHome: HomePage? = null
    private var reconnectRefresh: (() -> Unit)? = null
    private var mandatoryUpdatePayload: String? = null
    internal var mandatoryUpdate = false
    private var boxes: List<JSONObject> = emptyList()
    internal var sliders: List<JSONObject> = emptyList()
    private var homeArtistsJob: Job? = null
    private var homeCollectionsJob: Job? = null
    private var homeCategoriesJob: Job? = null
    private var heroRequest: Job? = null
    private var categoriesState = CategoriesState()
    private var collectionDirectoryState = CollectionsState()

    private fun showHome(
        artistFocus: String? = null,
        startup: Boolean = false,
        collectionFocus: String? = null,
        categoryFocus: String? = null,
        magazineFocus: Boolean = false,
    ) {
        leavePage()
        displayScreen("home")
        detailReturn = null
        reconnectRefresh = {
            home()
        }
        // The page's own callbacks refer back to it, so it is assigned after construction.
        lateinit var page: HomePage
        // The callbacks capture the page for re-rendering, so it is declared lateinit before
        // construction.
        page = HomePage(
            activity = this,
            openVideo = { detail(it) { home() } },
            openGenre = { genre -> catalog("genre", value = genre) },
            openPlayer = ::player,
            focusHero = { item ->
                heroRequest?.cancel()
                heroRequest = lifecycleScope.launch {
                    page.renderHero(Catalog.hero(contentToken(), item))
                }
            },
            openArtist = { person ->
                artist(
                    person = person,
                    origin = { home() }
                )
            },
            artistFocus = artistFocus,
            openFilteredCatalog = { kind, filters ->
                catalog(
                    kind = kind,
                    state = CatalogState(filters = filters)
                )
            },
            openCountryFilter = { countryId: String, title: String ->
                catalog(
                    kind = "genre",
                    state = CatalogState(filters = CatalogFilters(countryId = countryId)),
                    origin = { home() },
                    section = "trends",
                    heading = title
                )
            },
            openCollection = { item: JSONObject -> collection(item) { home() } },
            collectionFocus = collectionFocus,
            openAllCollections = {
                collectionDirectoryState = CollectionsState()
                collectionsDirectory()
            },
            openCategory = { category: BrowseCategory -> categoryCatalog(category) { home() } },
            openAllCategories = {
                categoriesState = CategoriesState()
                categoriesDirectory { home() }
            },
            categoryFocus = categoryFocus,
            openMagazineArticle = { url -> openMagazineArticle(url) { home() } },
            magazineFocus = magazineFocus,
        )
        currentHome = page
        page.loading(startup)
        job = lifecycleScope.launch {
            AppDiagnostics.debug(this@MainActivity, "Startup", "Loading home")
            try {
                val token = contentToken()
                // Each request is wrapped in runCatching inside supervisorScope, so one failing
                // call neither cancels its siblings nor escapes; all three results are always
                // collected.
                val (sliderResult, boxResult, collectionResult) = supervisorScope {
                    val sliders = async { runCatching { Catalog.sliders(token) } }
                    val boxes = async { runCatching { Catalog.boxes(token) } }
                    val collections = async {
                        runCatching { Catalog.collections(token) }
                    }
                    Triple(sliders.await(), boxes.await(), collections.await())
                }
                AppDiagnostics.debug(this@MainActivity, "Startup", "Home responses received")
                // runCatching above also swallows cancellation, so this check stops a cancelled
                // load from rendering into a page that has been left.
                ensureActive()
                // The page shows its error state only when both sliders and boxes fail, and the
                // slider error is the one reported. A failed collections call alone just renders
                // as an empty list.
                if (sliderResult.isFailure && boxResult.isFailure) {
                    throw checkNotNull(sliderResult.exceptionOrNull())
                }
                sliders = sliderResult.getOrElse { emptyList() }
                boxes = boxResult.getOrElse { emptyList() }
                AppDiagnostics.debug(this@MainActivity, "Startup", "Rendering home")
                page.render(
                    sliders = sliders,
                    boxes = boxes,
                    collections = collectionResult.getOrElse { emptyList() },
                )
                // Child of the home job, so it is cancelled with it; a failed best-content call
                // renders an empty list rather than failing the page.
                launch {
                    val bestToken = contentToken()
                    val best = runCatching { Catalog.bestContent(bestToken) }
                        .onFailure {
                            AppDiagnostics.error(
                                this@MainActivity,
                                "Home",
                                "Best-content request failed",
                                it,
                            )
                        }
                        .getOrDefault(emptyList())
                    page.renderBestContent(best)
                }
                // Started on lifecycleScope rather than the home job, so the update check outlives
                // a later page change. It runs only after sliders load.
                if (sliderResult.isSuccess) lifecycleScope.launch {
                    checkForUpdate()
                }
                AppDiagnostics.debug(this@MainActivity, "Startup", "Home rendered")
                // These section loads also run on lifecycleScope and outlive the home job, so the
                // previous one is cancelled here to keep a stale request from rendering into an
                // older page.
                homeArtistsJob?.cancel()
                homeArtistsJob = lifecycleScope.launch {
                    runCatching {
                        withContext(Dispatchers.IO) { Catalog.artists(slidersOnly = true) }
                    }.onSuccess { artists ->
                        homeArtistsJob = null
                        page.renderArtists(artists)
                    }.onFailure { error ->
                        homeArtistsJob = null
                        // runCatching catches cancellation too; rethrowing keeps the coroutine
                        // cancelled instead of logging it as a request failure.
                        if (error is CancellationException) throw error
                        AppDiagnostics.error(
                            this@MainActivity,
                            "Artists",
                            "Home artist section request failed",
                            error,
                        )
                    }
                }
                homeCollectionsJob?.cancel()
                homeCollectionsJob = lifecycleScope.launch {
                    runCatching {
                        withContext(Dispatchers.IO) {
                            Catalog.collections(contentToken(), source = "home")
                        }
                    }.onSuccess { collections ->
                        homeCollectionsJob = null
                        page.renderCollections(collections)
                    }.onFailure { error ->
                        homeCollectionsJob = null
                        if (error is CancellationException) throw error
                        AppDiagnostics.error(
                            this@MainActivity,
                            "Collections",
                            "Home collection section request failed",
                            error,
                        )
                    }
                }
                homeCategoriesJob?.cancel()
                homeCategoriesJob = lifecycleScope.launch {
                    runCatching {
                        withContext(Dispatchers.IO) { Catalog.categoryDirectory(contentToken()) }
                    }.onSuccess { directory ->
                        homeCategoriesJob = null
                        page.renderCategories(directory.categories)
                    }.onFailure { error ->
                        homeCategoriesJob = null
                        if (error is CancellationException) throw error
                        AppDiagnostics.error(
                            this@MainActivity,
                            "Categories",
                            "Home category section request failed",
                            error,
                        )
                    }
                }
            } catch (error: CancellationException) {
                AppDiagnostics.error(this@MainActivity, "Startup", "Home cancelled", error)
                // Rethrown so lifecycleScope sees the cancellation; the generic catch below would
                // otherwise turn it into the error page.
                throw error
            } catch (error: Exception) {
                AppDiagnostics.error(this@MainActivity, "Startup", "Home failed", error)
                // Retry rebuilds the whole home screen rather than re-running only this load.
                page.error { home() }
            }
        }
    }

    private fun showHome(artistFocus: String?, startup: Boolean, collectionFocus: String?) {
        // Equivalent to the full form with no category focus and magazineFocus false.
        showHome(artistFocus, startup, collectionFocus, null)
    }

    private fun checkForUpdate() {
        // Skipped while offline, so no release check or error is logged.
        if (!OfflineNetwork.connected(this)) return
        lifecycleScope.launch {
            try {
                // An optional offer is not shown while a mandatory update is already in force.
                pendingUpdate()?.let { if (!mandatoryUpdate) showUpdate(it) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AppDiagnostics.error(this@MainActivity, "AppUpdate", "Release check failed", error)
            }
        }
    }

    /**
     * Returns null when there is no saved state, no saved payload, the payload fails to parse, or
     * the offer is not mandatory. The payload is kept only for a mandatory offer.
     */
    private fun restoreMandatoryUpdate(state: Bundle?): UpdateOffer? {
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

}
