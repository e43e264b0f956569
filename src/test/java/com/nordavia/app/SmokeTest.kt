package com.nordavia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class SmokeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun starts() {
        val d = Driver(compose).launch()
        d.type("Paste a video link", "https://example.com/watch?v=demo").click("Look up").until("Demo clip")
        println(d.texts())
        d.click("Download", 0); Thread.sleep(8000); d.settle()
        println(d.texts()); println(d.downloads().map { it.name + " " + it.length() }); println(d.notifications())
    }
}
