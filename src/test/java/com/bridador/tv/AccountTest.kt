/*
 * Drives the whole app under Robolectric against the HTTP server in AppHarness.stub. The tests
 * click visible labels and wait for text, then check the requests recorded in stub.received and
 * the session kept by AuthSession. The helpers signedIn and player build the common starting
 * states: signed in with a profile activated, or a PlayerActivity whose content has begun. The
 * tests rely on harness calls: settle runs pending work, waitFor repeats a check until it holds,
 * and log gathers app log lines whose codes and links the tests read back.
 */
package com.bridador.tv

import android.view.View
import com.bridador.tv.AppHarness.click
import com.bridador.tv.AppHarness.screenTexts
import com.bridador.tv.AppHarness.see
import com.bridador.tv.AppHarness.shows
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The signed-in jobs: profiles, watchlist, requests, notifications, playback and history. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The getter reads AppHarness.stub on each use instead of keeping the instance seen at
     * construction.
     */
    private val stub get() = AppHarness.stub

    /** Signed in, with the profile of [card] (the first by default) chosen at the gate. */
    private fun signedIn(card: String = "مینا", id: Int = 1): MainActivity {
        val activity = AppHarness.home()
        AppHarness.signIn(activity)
        see("کودک")
        AppHarness.settle()
        activity.click(card)
        // The id must be the server id of the chosen card, since only that activate request ends
        // the wait.
        AppHarness.waitFor { stub.received.any { it.matches(Regex("POST /api/v1/android-tv/profiles/$id/activate")) } }
        AppHarness.settle(1000)
        return activity
    }

    /** [title] asked to play from [activity]; the player, once its content started (after any pre-roll ad). */
    private fun player(path: String, title: String, activity: MainActivity = signedIn()): PlayerActivity {
        activity.play(PlaybackRequest(path, title))
        // Both waits settle between checks, first for the player activity to become current and
        // then for its content to start.
        AppHarness.waitFor { AppHarness.settle(200); AppHarness.current is PlayerActivity }
        val player = AppHarness.current as PlayerActivity
        AppHarness.waitFor { AppHarness.settle(200); player.contentStarted }
        return player
    }

    @Test
    fun wrongCodeIsRefusedThenTheRightOneSignsIn() {
        val activity = AppHarness.home()
        // A wrong code goes in first; the assertion checks that the session then holds the right
        // account.
        AppHarness.signIn(activity, wrong = "0000")
        assertTrue(AuthSession(activity).current()!!.mobile == "09120000001")
    }

    @Test
    fun signsInByApprovingTheQrCode() {
        val activity = AppHarness.home()
        // Only log lines written after this point are searched, so a link from an earlier test run
        // is not reused.
        val seen = AppHarness.log.size
        activity.navigate("account")
        AppHarness.waitFor { AppHarness.log.drop(seen).any { it.contains("QR sign-in") } }
        // Takes the link between "open " and the next space on the latest QR sign-in log line.
        val link = AppHarness.log.drop(seen).last { it.contains("QR sign-in") }.substringAfter("open ").substringBefore(" ")
        (java.net.URL(link).openConnection() as java.net.HttpURLConnection).apply { inputStream.use { it.readBytes() } }
        // Fetching the link approves the code, but the panel learns of it only on its next poll,
        // hence the longer limit.
        AppHarness.waitFor(30) { AppHarness.settle(300); AuthSession(activity).current() != null }
    }

    @Test
    fun signsInWithThePasswordAndOutAgain() {
        val activity = AppHarness.home()
        activity.navigate("account")
        see("ورود با شماره موبایل")
        activity.click("ورود با شماره موبایل")
        see("ورود با رمز عبور")
        activity.click("ورود با رمز عبور")
        see("ورود به حساب")
        "09120000001".forEach { activity.currentLogin!!.insert(it.toString()) }
        val fields = mutableListOf<android.widget.EditText>()
        // Collects the EditTexts depth-first, so the last one found is the field that receives the
        // password.
        fun collect(v: android.view.View) { if (v is android.widget.EditText) fields += v; (v as? android.view.ViewGroup)?.let { g -> repeat(g.childCount) { collect(g.getChildAt(it)) } } }
        collect(activity.window.decorView)
        fields.last().setText("secret123")
        activity.click("ورود به حساب")
        AppHarness.waitFor { AuthSession(activity).current() != null }
        see("کودک")
        activity.click("خروج از حساب")
        AppHarness.waitFor { AppHarness.settle(200); AuthSession(activity).current() == null }
        assertTrue(stub.received.contains("POST /api/v1/android-tv/auth/logout"))
    }

    @Test
    fun addsEditsAndRemovesAProfileFromTheGate() {
        val activity = AppHarness.home()
        AppHarness.signIn(activity)
        see("پروفایل جدید")
        AppHarness.settle()
        activity.click("پروفایل جدید")
        see("ذخیره")
        activity.searchField().setText("مهمان")
        activity.click("ذخیره")
        see("مهمان")
        assertTrue(stub.received.contains("POST /api/v1/android-tv/profiles"))
        AppHarness.settle()
        activity.click("مدیریت پروفایل‌ها")
        see("پایان ویرایش")
        // The label with a trailing comma is clicked here, as with the card names elsewhere in
        // these tests.
        activity.click("مهمان،")
        see("حذف پروفایل")
        activity.searchField().setText("مهمان شب")
        activity.click("ذخیره")
        see("مهمان شب")
        activity.click("مهمان شب،")
        see("حذف پروفایل")
        // The first click asks for confirmation, which offers to keep the profile, and the second
        // click confirms the removal.
        activity.click("حذف پروفایل")
        see("نگه داشتن پروفایل")
        activity.click("حذف پروفایل")
        // Edit mode must still be showing while the removed profile is gone.
        AppHarness.waitFor { AppHarness.settle(200); activity.shows("پایان ویرایش") && !activity.shows("مهمان") }
        assertTrue(stub.received.any { it.matches(Regex("PATCH /api/v1/android-tv/profiles/\\d+")) })
        assertTrue(stub.received.any { it.matches(Regex("DELETE /api/v1/android-tv/profiles/\\d+")) })
    }

    @Test
    fun leavesTheChildProfileOnlyWithTheOwnersCode() {
        // The card, not the rail's kids page of the same name.
        val activity = signedIn("کودک، همه سنین", 2)
        activity.showProfiles { activity.home() }
        see("مینا")
        AppHarness.settle()
        val seen = AppHarness.log.size
        activity.click("مینا")
        see("تأیید صاحب حساب")
        see("کد تأیید ارسال شد") // the sent code, logged by the stand-in, clears the field, so digits wait for it
        // Key-downs are dispatched to the root view, as a remote's keys would be.
        fun press(code: Int) = activity.window.decorView.rootView.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code))
        "0000".forEach { press(android.view.KeyEvent.KEYCODE_0 + (it - '0')) }
        activity.click("تأیید و ادامه")
        see("کد تأیید درست نیست.")
        // Four deletes clear the four wrong digits before the right code is typed.
        repeat(4) { press(android.view.KeyEvent.KEYCODE_DEL) }
        // The code is the last four characters of the latest owner-code log line written since
        // seen.
        AppHarness.log.drop(seen).last { it.contains("owner code for") }.takeLast(4).forEach { press(android.view.KeyEvent.KEYCODE_0 + (it - '0')) }
        activity.click("تأیید و ادامه")
        AppHarness.waitFor { AppHarness.settle(200); AuthSession(activity).profileName() == "مینا" }
    }

    @Test
    fun theProfileGateAsksWhoIsWatching() {
        val activity = signedIn()
        assertTrue(AuthSession(activity).profileName() == "مینا")
    }

    @Test
    fun addsATitleToTheWatchlistFromItsPage() {
        val activity = signedIn()
        activity.detail(JSONObject().put("id", 101).put("type", "movie").put("name", "شهر باران"))
        see(watchlistButtonLabel(false))
        // Waits for the bookmark state fetch of title 101 so that the click does not race with it.
        AppHarness.waitFor { stub.received.any { it.startsWith("GET /api/v1/android-tv/account/bookmarks/movie/101") } }
        AppHarness.settle(500)
        activity.click(watchlistButtonLabel(false))
        see(watchlistButtonLabel(true))
        activity.showWatchlist()
        see("شهر باران")
        assertTrue(stub.received.contains("POST /api/v1/android-tv/account/bookmarks"))
        // Long-presses the first long-clickable view whose texts include the title, which opens
        // the item's menu.
        activity.window.decorView.first { it.isLongClickable && AppHarness.texts(it).contains("شهر باران") }!!.performLongClick()
        AppHarness.settle(300)
        ShadowDialog.getLatestDialog().window!!.decorView.click("حذف از لیست")
        AppHarness.waitFor { AppHarness.settle(200); !activity.shows("شهر باران") }
        // The bookmark sent after the prompt's sign-in, cut off when the app closes, reports no failure.
        val next = AppHarness.launch()
        // Runs the bookmark action on a fresh activity and destroys it at once, so the request is
        // cut off mid-flight.
        PromptBookmarkLoginPage(next.get(), JSONObject().put("id", 101).put("type", "movie"), {}).invoke()
        next.pause().stop().destroy()
        AppHarness.settle()
        assertTrue(ShadowToast.getTextOfLatestToast() != "نشان‌شده‌ها به‌روز نشد. دوباره تلاش کنید.")
    }

    @Test
    fun commentsOnATitleAfterATooShortTry() {
        val activity = signedIn()
        activity.detail(JSONObject().put("id", 103).put("type", "movie").put("name", "مدار آخر"))
        see("دیدگاه‌ها")
        activity.click("دیدگاه‌ها")
        AppHarness.settle(500)
        // The draft field belongs to the detail page's comment panel.
        val draft = activity.currentDetail!!.commentPanel.searchField()
        draft.setText("کوتاه")
        activity.click("ارسال دیدگاه")
        // A too-short draft is refused with a minimum-length message.
        see("حداقل")
        draft.setText("فیلمی دیدنی با پایانی غافلگیرکننده")
        activity.click("ارسال دیدگاه")
        see("فیلمی دیدنی با پایانی غافلگیرکننده")
        assertTrue(stub.received.contains("POST /api/v1/android-tv/movies/103/comments"))
    }

    @Test
    fun requestsATitleAndIsOfferedTheMatch() {
        val activity = signedIn()
        activity.showTitleRequests()
        AppHarness.settle(300)
        activity.searchField().setText("Rain City")
        activity.click("ثبت درخواست")
        see("تماشای شهر باران")
    }

    @Test
    fun readsNotificationsFromTheAccountPage() {
        val activity = signedIn()
        activity.openAccount()
        see("اعلان‌ها")
        activity.click("اعلان‌ها")
        see("به نمایش خوش آمدید")
    }

    @Test
    fun showsTheTasteCardAsAQrThePhoneOpens() {
        val activity = signedIn()
        // Twenty minutes of a film, watched on another of the account's devices.
        (java.net.URL("${stub.base}api/v1/android-tv/watch/track-batch").openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Authorization", "Bearer ${AuthSession(activity).current()!!.token}")
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write("""{"batch":[{"content_type":"Movie","content_id":102,"second_seen":1200}]}""".toByteArray()) }
            check(responseCode == 200)
        }
        activity.openAccount()
        see("داستان سلیقه‌ام را بخوانم")
        activity.click("داستان سلیقه‌ام را بخوانم")
        AppHarness.waitFor { AppHarness.settle(200); ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().window!!.decorView.click("ساخت کارت سلیقه‌ام")
        var qr: android.widget.ImageView? = null
        AppHarness.waitFor {
            AppHarness.settle(200)
            // Looks for a visible ImageView whose content description starts with "QR".
            qr = ShadowDialog.getLatestDialog()?.window?.decorView?.first { it is android.widget.ImageView && it.visibility == View.VISIBLE && it.contentDescription?.startsWith("QR") == true } as android.widget.ImageView?
            qr != null
        }
        val bitmap = (qr!!.drawable as android.graphics.drawable.BitmapDrawable).bitmap
        // Reads the bitmap's pixels and decodes them with ZXing's QRCodeReader to recover the
        // link.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val source = com.google.zxing.RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        val link = com.google.zxing.qrcode.QRCodeReader().decode(com.google.zxing.BinaryBitmap(com.google.zxing.common.HybridBinarizer(source))).text
        // The page behind the link must name a title; the link is the assertion message.
        val card = (java.net.URL(link).openConnection() as java.net.HttpURLConnection).inputStream.use { String(it.readBytes()) }
        assertTrue(link, card.contains("قلعه ابرها"))
    }

    @Test
    fun playsWithItsPrerollThenRecordsHistory() {
        val activity = signedIn()
        // Only requests made after this point are examined.
        val seen = stub.received.size
        val player = player("movies/101/play-links", "شهر باران", activity)
        val calls = stub.received.drop(seen)
        val ad = calls.indexOfFirst { it.startsWith("GET /media/ad-") }
        // The preroll request must carry the device model, brand and SDK level as query
        // parameters.
        assertTrue(calls.toString(), calls.any { it.contains("ads/preroll?device_model=${android.os.Build.MODEL}&device_brand=${android.os.Build.BRAND}&os_version=${android.os.Build.VERSION.SDK_INT}&") })
        assertTrue(calls.toString(), ad >= 0 && "GET /track/impression" in calls && "GET /track/start" in calls)
        // The film's media must be requested after the first ad media request.
        assertTrue(calls.toString(), "GET /track/complete" in calls && calls.indexOfFirst { it.startsWith("GET /media/movie-101-0.wav") } > ad)
        player.findViewById<android.view.View>(R.id.player_speed).performClick()
        val speeds = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Position 4 of the speed list is expected to set 1.5x.
        speeds.listView.performItemClick(null, 4, 4)
        AppHarness.settle(300)
        assertTrue(player.player!!.playbackParameters.speed == 1.5f)
        player.finish()
        AppHarness.settle(500)
        // After finish, the harness's current activity is set back so that later helpers act on
        // the home activity.
        AppHarness.current = activity
        // Closing the player must send the watch batch that the history page then shows.
        AppHarness.waitFor { stub.received.drop(seen).any { it == "POST /api/v1/android-tv/watch/track-batch" } }
        activity.openHistory()
        see("شهر باران")
    }

    @Test
    fun playsTheOfferedAdThenTheMidrollAtTheMiddleAndResumes() {
        val player = player("movies/104/play-links", "خنده‌های کوچک")
        AppHarness.waitFor { AppHarness.settle(200); player.player!!.isPlaying }
        // The first pass plays the ad the viewer accepts and skips it; the second waits for the
        // mid-roll to start on its own.
        for (offered in listOf(true, false)) {
            val seen = stub.received.size
            if (offered) player.click("تماشای تبلیغ")
            // Content stops counting as started while an ad plays; the wait allows up to 40.
            AppHarness.waitFor(40) { AppHarness.settle(200); !player.contentStarted }
            val resumeAt = player.position
            // The countdown must show 1 while the end-credits offer is absent.
            AppHarness.waitFor { AppHarness.settle(200); player.shows(player.getString(R.string.player_ad_countdown, 1)) && !player.shows("تماشای بعدی شما") }
            if (offered) { AppHarness.waitFor { AppHarness.settle(200); player.shows("رد کردن تبلیغ") }; player.click("رد کردن تبلیغ") }
            AppHarness.waitFor { AppHarness.settle(200); player.contentStarted }
            // Ad media must have been fetched, and playback must resume no earlier than where it
            // stopped.
            assertTrue(stub.received.drop(seen).any { it.startsWith("GET /media/ad-") } && player.player!!.currentPosition >= resumeAt)
            // The mid-roll must not begin before 3000 ms of content.
            if (!offered) assertTrue(resumeAt >= 3000)
        }
    }

    @Test
    fun endCreditsOfferAFilmThatOpensOnItsPage() {
        val player = player("movies/104/play-links", "خنده‌های کوچک")
        player.player!!.playWhenReady = false
        // Pauses playback and seeks to 700 ms, where the end-credits offer is expected to appear
        // for this media.
        player.player!!.seekTo(700)
        AppHarness.waitFor { AppHarness.settle(200); player.shows("تماشای بعدی شما") }
        player.click("قلعه ابرها")
        AppHarness.settle()
        see("سفری خیال‌انگیز به آسمان.")
    }

    @Test
    fun createsAListRefusingATooShortNameThenFillsAndOrdersIt() {
        val activity = signedIn()
        activity.userLists(UserListsState("owned"))
        see("ساخت لیست جدید")
        activity.click("ساخت لیست جدید")
        AppHarness.settle(300)
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // A one-character name is refused before any request, so no create POST is recorded.
        dialog.searchField().setText("a")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        AppHarness.settle(300)
        assertTrue(stub.received.none { it == "POST /api/v1/android-tv/user-lists" })
        dialog.searchField().setText("شب‌های سینما")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        see("۰ اثر")
        activity.click("شب‌های سینما")
        see("افزودن فیلم و سریال")
        activity.click("افزودن فیلم و سریال")
        AppHarness.settle(300)
        val search = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        search.searchField().setText("ابر")
        search.window!!.decorView.click("جستجو")
        // Waits until the search shows exactly two add buttons.
        AppHarness.waitFor { AppHarness.settle(200); AppHarness.texts(search.window!!.decorView).count { it == "افزودن" } == 2 }
        // After each add, waits for the count of added labels to reach the number of adds so far.
        repeat(2) { search.window!!.decorView.click("افزودن"); AppHarness.waitFor { AppHarness.settle(200); AppHarness.texts(search.window!!.decorView).count { it == "اضافه شد" } == it + 1 } }
        search.dismiss()
        see("راه ابریشم")
        val order = { activity.screenTexts().filter { it == "قلعه ابرها" || it == "راه ابریشم" } }
        val before = order()
        // Moving an item down swaps the two titles, and the PATCH asserted below records the new
        // order.
        activity.click("پایین")
        AppHarness.waitFor { AppHarness.settle(200); order() == before.reversed() }
        assertTrue(stub.received.any { it.matches(Regex("PATCH /api/v1/android-tv/user-lists/\\d+/items/\\d+-0")) })
        see("۲ اثر · ۰ ذخیره")
    }

    @Test
    fun downloadsATitleThenPlaysItWithoutNetwork() {
        val activity = signedIn()
        // The host's network counts as checked, as a device's does once it reached the internet.
        val connectivity = activity.getSystemService(android.net.ConnectivityManager::class.java)
        val capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        org.robolectric.Shadows.shadowOf(capabilities).apply {
            addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        org.robolectric.Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        activity.detail(JSONObject().put("id", 101).put("type", "movie").put("name", "شهر باران"))
        see("دانلود برای تماشای آفلاین")
        activity.click("دانلود برای تماشای آفلاین")
        // Waits for the quality dialog to list two choices, then picks the first.
        AppHarness.waitFor { AppHarness.settle(200); (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.listView?.adapter?.count == 2 }
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.performItemClick(null, 0, 0)
        AppHarness.waitFor(30) {
            AppHarness.settle(200)
            org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedService() != null
        }
        // The host delivers each request that the app sends to its download service: the film and its companion files.
        val app = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
        // The service is built by hand; each queued start intent is delivered to it until one
        // offline entry is complete.
        val service = org.robolectric.Robolectric.buildService(MediaDownloadService::class.java).create()
        AppHarness.waitFor(30) {
            AppHarness.settle(300)
            generateSequence { app.nextStartedService }.forEach { service.withIntent(it).startCommand(0, 1) }
            // entries() suspends, so runBlocking is used inside the check.
            kotlinx.coroutines.runBlocking { OfflineDownloads.get(activity).entries().any { it.complete } }
        }
        activity.showDownloads()
        see("720p")
        assertTrue(activity.shows("شهر باران"))
        // With the network gone, the finished copy plays from the device.
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(null)
        val served = stub.received.size
        activity.play(PlaybackRequest("movies/101/play-links", "شهر باران"))
        AppHarness.waitFor { AppHarness.settle(200); AppHarness.current is PlayerActivity }
        val player = AppHarness.current as PlayerActivity
        AppHarness.waitFor { AppHarness.settle(200); player.contentStarted && player.offline }
        // No film media may be fetched after the network is gone.
        assertTrue(stub.received.drop(served).none { it.startsWith("GET /media/movie-101") })
    }

    @Test
    fun offersTheUpdateFromTheReleaseCheck() {
        AppHarness.home()
        // A release check on start-up leads to an update dialog showing.
        AppHarness.waitFor { AppHarness.settle(200); ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(stub.received.any { it.startsWith("GET /api/v1/app-releases/check") })
    }

    @Test
    fun downloadsPageOpensEmpty() {
        val activity = AppHarness.home()
        activity.navigate("downloads")
        see("هنوز دانلودی نداری")
        // The empty page must not show the 1080p label.
        assertTrue(!activity.shows("۱۰۸۰p"))
    }
}

