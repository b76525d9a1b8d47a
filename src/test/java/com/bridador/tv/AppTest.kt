package com.bridador.tv

import com.bridador.tv.AppHarness.screenTexts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startsToHomeWithTheServersTitles() {
        val activity = AppHarness.launch().get()
        AppHarness.waitFor { activity.screenTexts().any { it.contains("قلعه ابرها") } }
        assertTrue(AppHarness.stub.received.any { it.contains("sliders") })
    }
}
