package com.bridador.tv

import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun offlineCacheKeepsBrowsingButNeverPlayLinks() {
        assertTrue(OfflinePolicy.cacheable("catalog?page=2"))
        assertTrue(OfflinePolicy.cacheable("movies/5"))
        assertFalse(OfflinePolicy.cacheable("movies/5/play-links"))
        assertFalse(OfflinePolicy.cacheable("series/3/seasons/1/episodes/2/play-links"))
        assertFalse(OfflinePolicy.cacheable("movies/5/preroll"))
        assertFalse(OfflinePolicy.cacheable("account/resume/movies/5"))
        assertFalse(OfflinePolicy.cacheable("auth/me"))
    }

    private fun release(code: Long, mandatory: Boolean = false, url: String = "https://x.test/a.apk") =
        JSONObject().put("data", JSONObject().put("update_available", true).put("version_code", code)
            .put("mandatory", mandatory).put("download_url", url).put("sha256", "a".repeat(64)))

    @Test
    fun updateOfferedOnlyWhenNewerSafeAndNotDismissed() {
        assertEquals(40L, UpdateDecision.offer(35, release(40), 0)?.versionCode)
        assertNull(UpdateDecision.offer(35, release(35), 0))
        assertNull(UpdateDecision.offer(35, release(40), 40))
        assertTrue(UpdateDecision.offer(35, release(40, mandatory = true), 40)!!.mandatory)
        assertNull(UpdateDecision.offer(35, release(40, url = "http://x.test/a.apk"), 0))
    }

    @Test
    fun searchHistoryIsNewestFirstWithoutDuplicates() {
        val history = SearchHistory.remember(listOf("abc", "x1"), "  Abc ")
        assertEquals(listOf("Abc", "x1"), history)
        assertEquals(history, SearchHistory.remember(history, "a"))
        assertEquals(SearchHistory.limit, (1..20).fold(emptyList<String>()) { h, i -> SearchHistory.remember(h, "t$i") }.size)
        assertEquals(history, SearchHistory.decode(SearchHistory.encode(history)))
        assertEquals(emptyList<String>(), SearchHistory.decode("not json"))
    }

    @Test
    fun settingsKeepOnlyListedQualities() {
        val settings = UserSettings(RuntimeEnvironment.getApplication())
        settings.qualityHeight = 720
        assertEquals(720, UserSettings(RuntimeEnvironment.getApplication()).qualityHeight)
        assertTrue(runCatching { settings.qualityHeight = 360 }.isFailure)
        assertEquals(1, UserSettings.preferredTrack(720, listOf(1080, 720, 480)))
        assertNull(UserSettings.preferredTrack(0, listOf(1080, 720)))
    }
}
