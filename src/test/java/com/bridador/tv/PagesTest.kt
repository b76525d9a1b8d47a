/*
 * Each test opens a page that a guest reaches from the rail, or a launcher link, and checks the
 * texts on screen and the stub's recorded requests. The helpers at the end find the first
 * EditText, or the first view that matches, by walking the view tree depth first; AppTest uses
 * them too.
 */
package com.bridador.tv

import android.content.Intent
import android.net.Uri
import com.bridador.tv.AppHarness.click
import com.bridador.tv.AppHarness.see
import com.bridador.tv.AppHarness.shows
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The pages a guest reaches from the rail and the launcher row. */
@RunWith(RobolectricTestRunner::class)
class PagesTest {
    private val stub get() = AppHarness.stub

    @Test
    fun categoriesOpenTheirCatalogueAndBackReturnsToTheList() {
        val activity = AppHarness.home()
        activity.navigate("categories")
        see("پرهیجان")
        // The category's catalogue is opened directly; the lambda is the back action that returns
        // to the categories list.
        activity.categoryCatalog(BrowseCategory("402", "پرهیجان")) { activity.categoriesDirectory() }
        see("مدار آخر")
        // The catalogue request must name the genre kind and the category id 402, and a title from
        // another category must not show.
        assertTrue(stub.received.any { it.contains("catalog?kind=genre") && it.contains("category_id=402") })
        assertTrue(!activity.shows("خنده‌های کوچک"))
    }

    @Test
    fun kidsPageShowsOnlyAnimation() {
        val activity = AppHarness.home()
        activity.navigate("kids")
        see("ربات‌های مهربان")
        // A title that must show and one that must not, both read from the same screen.
        assertTrue(activity.shows("قلعه ابرها") && !activity.shows("مدار آخر"))
    }

    @Test
    fun collectionsListAndOneCollectionsTitles() {
        val activity = AppHarness.home()
        activity.navigate("collections")
        see("سینمای ایران")
        activity.collection(JSONObject().put("id", 302).put("name", "سینمای ایران"))
        see("راه ابریشم")
        assertTrue(stub.received.contains("GET /api/v1/android-tv/collections/302"))
    }

    @Test
    fun discoveryShowsPostersFromTheCatalogue() {
        val activity = AppHarness.home()
        activity.navigate("discover")
        see("پوسترهای بیشتر")
        assertTrue(activity.shows("ربات‌های مهربان"))
    }

    @Test
    fun artistsDirectoryAndAnArtistsWorks() {
        val activity = AppHarness.home()
        activity.navigate("artists")
        see("هایائو میازاکی")
        // A new search that fails after a list has loaded shows the error panel; its retry searches again.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("bridador", 0)
        // Moves the base address under missing/, so the next search request goes to a path of that
        // base.
        prefs.edit().putString("server", stub.base + "missing/").commit()
        activity.searchField().setText("معادی")
        activity.searchField().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        see("فهرست هنرمندان در دسترس نیست")
        // The address is restored before the retry, so the retry reaches the usual base.
        prefs.edit().putString("server", stub.base).commit()
        activity.click("تلاش دوباره")
        // The retry's results must replace the earlier list, not join it.
        AppHarness.waitFor { AppHarness.settle(200); activity.shows("پیمان معادی") && !activity.shows("هایائو میازاکی") }
        activity.artist(JSONObject().put("id", "12").put("name", "هایائو میازاکی"), null)
        see("قلعه ابرها")
        // The request path carries the artist id, 12 here.
        assertTrue(stub.received.any { it.startsWith("GET /casts/12") })
    }

    @Test
    fun magazineFrontPageOpensAnArticleAndItsComments() {
        val activity = AppHarness.home()
        activity.navigate("magazine")
        see("نگاهی به قلعه ابرها")
        assertTrue(stub.received.any { it.startsWith("GET /api/v1/android-tv/magazine/articles?page=1") })
        activity.click("نگاهی به قلعه ابرها")
        // The article body is loaded into a WebView with loadDataWithBaseURL; the shadow records
        // the last data loaded, which is polled until the body text appears.
        AppHarness.waitFor { AppHarness.settle(200); (activity.window.decorView.first { it is android.webkit.WebView } as android.webkit.WebView?)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }?.contains("نقدی بر یک انیمیشن.") == true }
        activity.click("خواندن و نوشتن دیدگاه")
        see("اولین دیدگاه را شما بنویسید")
    }

    @Test
    fun launcherRowLinkOpensTheTitle() {
        RuntimeEnvironment.getApplication().getSharedPreferences("bridador", 0).edit().putString("server", stub.base).commit()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("bridador://title/series/201"))
        // Builds the activity from the VIEW intent without launch, so current is set by hand for
        // see to read.
        AppHarness.current = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        see("کاروانی در جاده ابریشم.")
        // destination turns the link into a type and id pair, here series and 201.
        assertEquals(listOf("series" to "201"), listOf(HomeChannelContent.destination("bridador://title/series/201")))
    }

    @Test
    fun settingsOpenFromTheRail() {
        val activity = AppHarness.home()
        activity.navigate("settings")
        AppHarness.settle(300)
        // Settings is a separate activity: settle built it from the recorded intent and made it
        // current.
        assertTrue(AppHarness.current is SettingsActivity)
        see("حریم خصوصی")
    }

    @Test
    fun emptySearchSendsNothing() {
        val activity = AppHarness.home()
        activity.navigate("search")
        AppHarness.settle(300)
        // Counts search requests before typing; a one-letter query must add none during 1000 ms of
        // settling.
        val before = stub.received.count { it.contains("search?") }
        activity.searchField().setText("ق")
        AppHarness.settle(1000)
        assertEquals(before, stub.received.count { it.contains("search?") })
    }
}

/**
 * Throws from checkNotNull when the activity shows no EditText.
 */
internal fun android.app.Activity.searchField(): android.widget.EditText = window.decorView.searchField()

/**
 * The dialog's window is taken as non-null.
 */
internal fun android.app.Dialog.searchField(): android.widget.EditText = window!!.decorView.searchField()

/**
 * first also visits hidden views, unlike texts and click, so this finds an EditText even when it
 * is not shown.
 */
internal fun android.view.View.searchField(): android.widget.EditText = checkNotNull(first { it is android.widget.EditText }) as android.widget.EditText

/** The first view in this tree, depth first, that [match] takes. */
internal fun android.view.View.first(match: (android.view.View) -> Boolean): android.view.View? =
    takeIf(match) ?: (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).first(match) } }
