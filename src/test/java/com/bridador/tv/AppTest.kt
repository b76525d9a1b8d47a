/*
 * Each test starts from AppHarness.home, drives MainActivity through its own navigation and detail
 * methods, and checks both the texts on screen and the request lines that the stub recorded in
 * received. The stub is one per JVM, so received also holds requests made by earlier tests.
 */
package com.bridador.tv

import com.bridador.tv.AppHarness.click
import com.bridador.tv.AppHarness.see
import com.bridador.tv.AppHarness.shows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner

/** One short run a job, through MainActivity as the app joins its parts, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * A getter, so the stub starts on first use rather than when the test class is built.
     */
    private val stub get() = AppHarness.stub

    @Test
    fun startsToHomeWithTheServersTitles() {
        AppHarness.home()
        assertTrue(stub.received.any { it.contains("sliders") })
    }

    @Test
    fun browsesTheMoviesArchiveAndFiltersIt() {
        val activity = AppHarness.home()
        activity.navigate("movies")
        see("شهر باران")
        // A title that must not be on screen once the movies archive has loaded.
        assertTrue(!activity.shows("راه ابریشم"))
        assertTrue(stub.received.any { it.startsWith("GET /movies") })
    }

    @Test
    fun filtersTheArchiveThroughItsUpdateAddress() {
        val activity = AppHarness.home()
        activity.navigate("movies")
        see("شهر باران")
        activity.currentCatalog!!.apply(CatalogFilters(dubbed = true))
        // A filter change goes out as a POST to the update address; the next wait keeps settling
        // until the unfiltered title is gone.
        AppHarness.waitFor { stub.received.contains("POST /livewire/update") }
        AppHarness.waitFor { AppHarness.settle(200); !activity.shows("شهر باران") }
        assertTrue(activity.shows("قلعه ابرها"))
    }

    @Test
    fun opensATitleAndGoesBack() {
        val activity = AppHarness.home()
        activity.detail(JSONObject().put("id", 101).put("type", "movie").put("name", "شهر باران"))
        see("داستان خانواده‌ای در شهری بارانی.")
        // Opening a title records a page view for its id, 101 here, and then a hit whose action
        // and URL both name detail/movies/101.
        AppHarness.waitFor { AppHarness.stub.received.contains("POST /api/v1/android-tv/movies/101/page-view") }
        AppHarness.waitFor(30) { AppHarness.stub.hits.any { it["action_name"] == "detail/movies/101" && it["url"]!!.endsWith("/detail/movies/101") } }
        // Back goes through the dispatcher and must return to the home screen.
        activity.onBackPressedDispatcher.onBackPressed()
        see("قلعه ابرها")
    }

    @Test
    fun searchesTitles() {
        val activity = AppHarness.home()
        activity.navigate("search")
        AppHarness.settle(500)
        activity.searchField().setText("ابریشم")
        see("راه ابریشم")
        assertTrue(stub.received.any { it.contains("search?q=") })
        // A search cut off by a letter typed and deleted at once still shows its results.
        activity.searchField().setText("شهر")
        activity.searchField().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        // Adding a letter and setting the text back right away changes the query twice before any
        // response arrives.
        activity.searchField().append("ی")
        activity.searchField().setText("شهر")
        see("شهر باران")
    }

    @Test
    fun signsInWithTheCodeFromTheLog() {
        val activity = AppHarness.home()
        AppHarness.signIn(activity)
        see("مینا")
        assertTrue(stub.received.contains("POST /api/v1/android-tv/auth/verify"))
    }
}

