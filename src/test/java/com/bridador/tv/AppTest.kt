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
    private val stub get() = AppHarness.stub

    private fun home(): MainActivity = AppHarness.launch().get().also { see("قلعه ابرها") }

    private fun signIn(activity: MainActivity) {
        activity.navigate("account")
        see("ورود با شماره موبایل")
        activity.click("ورود با شماره موبایل")
        see("دریافت کد تأیید")
        "09120000001".forEach { activity.currentLogin!!.insert(it.toString()) }
        activity.click("دریافت کد تأیید")
        AppHarness.waitFor { AppHarness.log.any { it.contains("sign-in code for 09120000001") } }
        val code = AppHarness.log.last { it.contains("sign-in code for 09120000001") }.takeLast(4)
        see("کد")
        code.forEach { activity.currentLogin!!.insert(it.toString()) }
        activity.click("تأیید و ورود")
        AppHarness.waitFor { AuthSession(activity).current() != null }
    }

    @Test
    fun startsToHomeWithTheServersTitles() {
        home()
        assertTrue(stub.received.any { it.contains("sliders") })
    }

    @Test
    fun browsesTheMoviesArchiveAndFiltersIt() {
        val activity = home()
        activity.navigate("movies")
        see("شهر باران")
        assertTrue(!activity.shows("راه ابریشم"))
        assertTrue(stub.received.any { it.startsWith("GET /movies") })
    }

    @Test
    fun opensATitleAndGoesBack() {
        val activity = home()
        activity.detail(JSONObject().put("id", 101).put("type", "movie").put("name", "شهر باران"))
        see("داستان خانواده‌ای در شهری بارانی.")
        activity.onBackPressedDispatcher.onBackPressed()
        see("قلعه ابرها")
    }

    @Test
    fun searchesTitles() {
        val activity = home()
        activity.navigate("search")
        AppHarness.settle(500)
        activity.searchField().setText("ابریشم")
        see("راه ابریشم")
        assertTrue(stub.received.any { it.contains("search?q=") })
    }

    @Test
    fun signsInWithTheCodeFromTheLog() {
        val activity = home()
        signIn(activity)
        see("مینا")
        assertTrue(stub.received.contains("POST /api/v1/android-tv/auth/verify"))
    }
}

