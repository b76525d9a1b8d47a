/*
 * Checks the app's pure rules, with Robolectric supplying an Android application where settings,
 * sessions and Matomo need one. The rules covered are offline caching, update offers, search
 * history, quality settings, sign-in normalising and sessions, catalogue parsing and filters,
 * thumbnail cues, VAST tracking, analytics batching and refused update downloads. Each test feeds
 * small hand-built JSON, HTML, VTT or XML and asserts exact results, so the expected values spell
 * out each rule.
 */
package com.bridador.tv

import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun offlineCacheKeepsBrowsingButNeverPlayLinks() {
        // Catalogue pages and title details may be cached. Play links at any depth, prerolls,
        // resume positions and the signed-in user must not be.
        assertTrue(OfflinePolicy.cacheable("catalog?page=2"))
        assertTrue(OfflinePolicy.cacheable("movies/5"))
        assertFalse(OfflinePolicy.cacheable("movies/5/play-links"))
        assertFalse(OfflinePolicy.cacheable("series/3/seasons/1/episodes/2/play-links"))
        assertFalse(OfflinePolicy.cacheable("movies/5/preroll"))
        assertFalse(OfflinePolicy.cacheable("account/resume/movies/5"))
        assertFalse(OfflinePolicy.cacheable("auth/me"))
    }

    /**
     * Builds a release-check answer under data. The defaults give an https URL and a 64-character
     * checksum, so each case fails only on the field it changes.
     */
    private fun release(code: Long, mandatory: Boolean = false, url: String = "https://x.test/a.apk") =
        JSONObject().put("data", JSONObject().put("update_available", true).put("version_code", code)
            .put("mandatory", mandatory).put("download_url", url).put("sha256", "a".repeat(64)))

    @Test
    fun updateOfferedOnlyWhenNewerSafeAndNotDismissed() {
        // The arguments are the installed code, the answer and a dismissed code (0 for none). 40
        // over 35 is offered and an equal code is not. A dismissed 40 is offered only when
        // mandatory, and an http URL is refused.
        assertEquals(40L, UpdateDecision.offer(35, release(40), 0)?.versionCode)
        assertNull(UpdateDecision.offer(35, release(35), 0))
        assertNull(UpdateDecision.offer(35, release(40), 40))
        assertTrue(UpdateDecision.offer(35, release(40, mandatory = true), 40)!!.mandatory)
        assertNull(UpdateDecision.offer(35, release(40, url = "http://x.test/a.apk"), 0))
    }

    @Test
    fun searchHistoryIsNewestFirstWithoutDuplicates() {
        // The term is trimmed and replaces the older "abc" regardless of case, moving to the front
        // in its new casing.
        val history = SearchHistory.remember(listOf("abc", "x1"), "  Abc ")
        assertEquals(listOf("Abc", "x1"), history)
        // A one-letter term leaves the history as it was.
        assertEquals(history, SearchHistory.remember(history, "a"))
        // Folds in twenty distinct terms; the history must stop at SearchHistory.limit.
        assertEquals(SearchHistory.limit, (1..20).fold(emptyList<String>()) { h, i -> SearchHistory.remember(h, "t$i") }.size)
        assertEquals(history, SearchHistory.decode(SearchHistory.encode(history)))
        // Text that is not JSON must decode to an empty history rather than throw.
        assertEquals(emptyList<String>(), SearchHistory.decode("not json"))
    }

    @Test
    fun settingsKeepOnlyListedQualities() {
        val settings = UserSettings(RuntimeEnvironment.getApplication())
        settings.qualityHeight = 720
        // A fresh UserSettings on the same application reads 720, so the height is persisted, not
        // held per instance.
        assertEquals(720, UserSettings(RuntimeEnvironment.getApplication()).qualityHeight)
        // 360 is not a listed quality, so the setter must throw.
        assertTrue(runCatching { settings.qualityHeight = 360 }.isFailure)
        // The result is the index of the matching height: 720 is at index 1 of [1080, 720, 480]. A
        // height of 0 matches nothing and gives null.
        assertEquals(1, UserSettings.preferredTrack(720, listOf(1080, 720, 480)))
        assertNull(UserSettings.preferredTrack(0, listOf(1080, 720)))
    }
}

@RunWith(RobolectricTestRunner::class)
class SignInRulesTest {
    @Test
    fun digitsAndPhoneFormsAreNormalised() {
        // Persian digits with spaces and a dash reduce to eleven digits, and +98 becomes a leading
        // 0. Ten digits starting 08 are refused.
        assertEquals("09121234567", LoginDigits.phone("۰۹۱۲ ۱۲۳-۴۵۶۷"))
        assertEquals("09121234567", LoginDigits.phone("+98 912 123 4567"))
        assertNull(LoginDigits.phone("0812345678"))
        // Arabic-Indic digits are accepted for the code; three digits are too few.
        assertEquals("1234", LoginDigits.code("١٢٣٤"))
        assertNull(LoginDigits.code("123"))
    }

    @Test
    fun aStaleTokenNeverSignsOutANewerLogin() {
        val session = AuthSession(RuntimeEnvironment.getApplication())
        // Two logins for one mobile: clearing with the older token must leave the newer one signed
        // in.
        session.save(TvAccount("old", "09120000001"))
        session.save(TvAccount("new", "09120000001"))
        session.clear("old")
        assertEquals("new", session.current()?.token)
        // A gate that asks for a profile choice with a G ceiling leaves the session both waiting
        // and restricted. Clearing with the current token then drops the account and the
        // restriction together.
        session.saveGate(AuthPayload.viewing(JSONObject().put("data", JSONObject().put("choose_profile", true)
            .put("active_profile", JSONObject().put("id", 2).put("name", "کودک").put("age_ceiling", "G")))))
        assertTrue(session.needsProfileChoice() && session.profileRestricted())
        session.clear("new")
        assertNull(session.current())
        assertFalse(session.profileRestricted())
    }

    @Test
    fun signInAnswersWithoutTokenOrMobileGiveNoAccount() {
        val user = JSONObject().put("id", 1).put("mobile", "09120000001")
        // A verified answer needs data.token and data.user.mobile, and lacking either gives null.
        // A negative retry_after comes out as 0.
        assertEquals("t", AuthPayload.verified(JSONObject().put("data", JSONObject().put("token", "t").put("user", user)))?.token)
        assertNull(AuthPayload.verified(JSONObject().put("data", JSONObject().put("user", user))))
        assertNull(AuthPayload.verified(JSONObject().put("data", JSONObject().put("token", "t").put("user", JSONObject().put("id", 1)))))
        assertEquals(0, AuthPayload.retryAfter(JSONObject().put("data", JSONObject().put("retry_after", -5))))
    }
}

@RunWith(RobolectricTestRunner::class)
class CatalogueRulesTest {
    @Test
    fun archiveCardsTotalsAndLivewireOptionsAreRead() {
        // Two cards link to /series/7 and one to /about, so one item is expected: duplicates and
        // links of another kind are dropped. The root-relative image resolves against the page
        // URL, and the dubbed badge sets has_dubbed.
        val html = """<div data-total="41"><article class="title-card"><a href="/series/7"><img src="/p.png"><span class="title-name">نام</span></a><i class="badge-dubbed"></i></article>
            <article class="title-card"><a href="/series/7"></a></article><article class="title-card"><a href="/about"></a></article></div>"""
        val items = ArchiveParser.items(html, "series", "https://site.test/series")
        assertEquals(listOf("7"), items.map { it.getString("id") })
        assertEquals("https://site.test/p.png", items[0].getString("image"))
        assertTrue(items[0].getBoolean("has_dubbed"))
        // data-total gives 41; without it the fallback argument, 3, comes back.
        assertEquals(41, ArchiveParser.total(html, 1))
        assertEquals(3, ArchiveParser.total("<div></div>", 3))
        // Options come from a [list, {"s":"arr"}] pair. Names are trimmed, and a blank name is
        // left out.
        val snapshot = JSONObject().put("data", JSONObject().put("genres", org.json.JSONArray("""[[{"id":1,"name":" درام "},{"id":2,"name":""}],{"s":"arr"}]""")))
        assertEquals(listOf(CatalogOption("1", "درام")), ArchiveParser.options(snapshot.toString(), "genres"))
    }

    @Test
    fun mergingKeepsWhatIsShownAndAddsEachTitleOnce() {
        fun t(type: String, id: Int) = JSONObject().put("type", type).put("id", id)
        val shown = listOf(t("movie", 1))
        // The arguments are movies, series and the items already shown. The shown movie:1 stays
        // first and is not repeated. series:1 is kept beside it because the type is part of
        // identity.
        val merged = ArchiveParser.merged(listOf(t("movie", 1), t("movie", 2)), listOf(t("series", 1)), shown)
        assertEquals(listOf("movie:1", "series:1", "movie:2"), merged.map { "${it.get("type")}:${it.get("id")}" })
    }

    @Test
    fun sortIsNotAnActiveFilterButClearingSendsEveryDefault() {
        // Sort alone counts as no filter, while a year range counts once and dubbed once, giving
        // 2. Default filters still send has_dubbed=false, so clearing overrides an earlier true.
        assertEquals(0, CatalogFilters(sort = "rating").activeCount)
        assertEquals(2, CatalogFilters(yearFrom = 2000, yearTo = 2010, dubbed = true).activeCount)
        assertEquals(false, CatalogFilters().updates().getBoolean("has_dubbed"))
    }
}

@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    @Test
    fun thumbnailCuesKeepTheirCropAndTiming() {
        // The BOM is skipped, and both MM:SS.mmm and HH:MM:SS.mmm stamps parse. The relative
        // sprite resolves against the VTT's folder. 01:00:05.000 is 3,600,000 + 5,000 = 3,605,000
        // ms.
        val vtt = PreviewVtt.parse("\uFEFFWEBVTT\n\n00:00.000 --> 00:05.000\nsprite.png#xywh=10,0,160,90\n\n01:00:05.000 --> 01:00:10.000\nhttps://cdn.test/b.png\n", "https://cdn.test/v/a.vtt")
        assertEquals(2, vtt.cues.size)
        assertEquals("https://cdn.test/v/sprite.png", vtt.cues[0].imageUrl)
        assertEquals(PreviewCrop(10, 0, 160, 90), vtt.cues[0].crop)
        assertEquals(3_605_000L, vtt.cues[1].startMs)
    }

    @Test
    fun anAdKeepsOnlyItsLinearCreativesTracking() {
        // There is one linear and one non-linear creative, each with a start ping. Only the linear
        // ping may be kept, for InLine and Wrapper ads alike.
        val creatives = """<Creatives><Creative><Linear><Duration>00:00:02</Duration><TrackingEvents><Tracking event="start">https://ads.test/start</Tracking></TrackingEvents>
            <MediaFiles><MediaFile type="video/mp4">https://ads.test/a.mp4</MediaFile></MediaFiles></Linear></Creative>
            <Creative><NonLinearAds><TrackingEvents><Tracking event="start">https://ads.test/overlay</Tracking></TrackingEvents></NonLinearAds></Creative></Creatives>"""
        val inLine = VastPreroll.parse("<VAST><Ad><InLine>$creatives</InLine></Ad></VAST>") as VastStep.Linear
        val wrapper = VastPreroll.parse("<VAST><Ad><Wrapper><VASTAdTagURI>https://ads.test/next</VASTAdTagURI>$creatives</Wrapper></Ad></VAST>") as VastStep.Wrapper
        assertEquals(mapOf("start" to listOf("https://ads.test/start")), inLine.ad.tracking)
        assertEquals(inLine.ad.tracking, wrapper.tracking)
    }

    @Test
    fun offlineKeysDigestDistinctly() {
        assertTrue(OfflineStore.digest("a").matches(Regex("[0-9a-f]{64}")))
        assertNotEquals(OfflineStore.digest("a"), OfflineStore.digest("b"))
    }
}

@RunWith(RobolectricTestRunner::class)
class AnalyticsAndUpdateRulesTest {
    @Test
    fun trackedEventsGoOutAsBulkPacketsOfTwenty() {
        // 45 events split into packets of 20, 20 and 5. Each request is a "?"-prefixed query with
        // spaces encoded as %20.
        val events = (1..45).map { org.matomo.sdk.dispatcher.Event(mapOf("idsite" to "4", "e_n" to "n $it")) }
        val packets = PostTrackingPackets("https://tracker.test/matomo.php").buildPackets(events)
        assertEquals(listOf(20, 20, 5), packets.map { it.eventCount })
        assertEquals("?idsite=4&e_n=n%201", packets[0].postData.getJSONArray("requests").getString(0))
    }

    @Test
    fun theQueueDropsTheOldestPastItsBound() {
        val matomo = org.matomo.sdk.Matomo.getInstance(RuntimeEnvironment.getApplication())
        // A no-op dispatcher keeps the tracker from sending anything while the cache is exercised.
        matomo.setDispatcherFactory { object : org.matomo.sdk.dispatcher.Dispatcher {
            override fun submit(trackMe: org.matomo.sdk.TrackMe) {}
            override fun setDispatchInterval(ms: Long) {}
        } }
        val tracker = org.matomo.sdk.TrackerBuilder.createDefault("https://tracker.test/matomo.php", 4).build(matomo)
        val cache = BoundedMatomoCache(org.matomo.sdk.dispatcher.EventDiskCache(tracker))
        // 600 events go into a cache bounded at 500. The 100 oldest (n=0..99) are dropped, so the
        // first event drained is n=100.
        repeat(600) { cache.add(org.matomo.sdk.dispatcher.Event(it.toLong(), "?n=$it")) }
        val out = mutableListOf<org.matomo.sdk.dispatcher.Event>()
        cache.drainTo(out)
        assertEquals(500, out.size)
        assertEquals("?n=100", out.first().encodedQuery)
    }

    @Test
    fun anUpdateWithAWrongChecksumIsRefusedAndRemoved() {
        val dir = java.io.File(RuntimeEnvironment.getApplication().cacheDir, "updates")
        val offer = UpdateOffer(36, "1.0.36", "", "${AppHarness.stub.base}update.apk", "0".repeat(64), 0, false)
        // The download against this offer must end in SecurityException and leave the updates
        // folder empty.
        assertTrue(runCatching { kotlinx.coroutines.runBlocking { ApkUpdate.download(dir, offer) {} } }.exceptionOrNull() is SecurityException)
        assertTrue(dir.listFiles().orEmpty().isEmpty())
    }
}
