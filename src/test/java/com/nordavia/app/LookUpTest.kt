/*
 * Checks the link lookup from the main screen: the formats listed for a known link, the server's
 * message for an unknown one, and the update prompt when the server refuses this build. It also
 * checks the usage event that a lookup sends. Each test launches a fresh app through Driver.
 */
package com.nordavia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1, looking up a link, and job 17, usage events, run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LookUpTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var d: Driver

    @Before fun start() { d = Driver(compose).launch() }
    @After fun stop() = d.close()

    @Test fun typedLinkListsItsFormats() {
        assertTrue(d.texts().containsAll(listOf("Paste a video link", "Nothing saved yet", "Sign in")))
        // The link is padded with spaces to check that the lookup trims it.
        d.type("Paste a video link", "  https://example.com/watch?v=demo ").click("Look up").until("Demo clip")
        val shown = d.texts()
        listOf("1080p · 0.0 MB", "360p · 0.0 MB", "Audio (M4A)", "Audio (MP3)", "Audio track: English", "Audio track: German", "Subtitles")
            .forEach { assertTrue(it, it in shown) }
        // The field keeps the trimmed link, so a retry sends the same text.
        assertTrue("https://example.com/watch?v=demo" in shown)
    }

    @Test fun unknownLinkShowsTheServersMessage() {
        d.type("Paste a video link", "https://example.com/watch?v=nothing-here").click("Look up").until("That link is not one we can read.")
        assertFalse(d.texts().any { it.startsWith("Update needed") })
    }

    @Test fun refusedBuildIsToldToUpdateThenRetryAndReset() {
        // A minimum version above this build makes the server refuse it; clearing it lets Retry
        // succeed with the same link.
        d.server.minVersion = "9.0"
        d.type("Paste a video link", "https://example.com/watch?v=demo").click("Look up").until("Update needed")
        d.server.minVersion = null
        d.click("Retry").until("Demo clip")
        d.click("Reset")
        assertFalse("Demo clip" in d.texts())
    }

    @Test fun usageEventsReachTheServer() {
        d.type("Paste a video link", "https://example.com/watch?v=demo").click("Look up").until("Demo clip")
        val deadline = System.currentTimeMillis() + 10_000
        // Events reach the server off the screen's path, so the server's list is polled for up to
        // 10 s; until would only watch the screen.
        while (d.server.events.none { it.optString("name") == "formats_listed" } && System.currentTimeMillis() < deadline) Thread.sleep(100)
        val event = d.server.events.first { it.optString("name") == "formats_listed" }
        // Parameters arrive as strings, so the count is compared as "2".
        assertEquals("2", event.getJSONObject("params").getString("formats"))
        assertTrue(event.getString("client_id").isNotBlank())
    }
}
