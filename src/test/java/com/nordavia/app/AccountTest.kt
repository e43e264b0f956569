/*
 * Drives the account flows through Driver as a user would, and checks both the screen and
 * d.server's records: password sign-in and its refusals, Google sign-in with and without an
 * account on the phone, the browser sign-in through its verify page, and what a restart does to
 * the stored account. Each test gets a fresh Driver, which launches the app and drains the pages
 * opened on start. Tests set up each case by reading or changing the sessions, accounts and
 * pending sign-ins on d.server directly.
 */
package com.nordavia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GoogleSignInStandIn

/** Jobs 10 to 13: signing in by password, Google or the browser, signing out, and the account on start. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * An empty rule launches no activity; Driver starts MainActivity itself, so restart can close
     * and relaunch it within one test.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var d: Driver

    // The permission request the app makes on start is not a page it opened.
    @Before fun start() { d = Driver(compose).launch().apply { opened() } }
    @After fun stop() = d.close()

    /**
     * Opens the sheet from the screen's button and waits for its title before typing, since the
     * fields exist only once the sheet shows.
     */
    private fun signInWith(email: String, password: String) {
        d.click("Sign in").until("Sign in to NordaVia")
        d.type("Email", email).type("Password", password)
        d.click("Sign in", lastSignIn())
    }
    /**
     * Polls for up to 10 s, running any started services on each pass, until the sheet's title is
     * gone; an account showing on screen does not prove the sheet closed.
     */
    private fun sheetCloses() = compose.waitUntil(10_000) { d.settle(); "Sign in to NordaVia" !in d.texts() }
    /** The sheet's own "Sign in" button, after the one on the screen. */
    private fun lastSignIn() = compose.onAllNodesWithText("Sign in").fetchSemanticsNodes().size - 1

    /** Starts the browser sign-in and returns the page the app opened. */
    private fun startBrowserSignIn(): String {
        d.click("Sign in").click("Sign in with the browser").until("Confirm the sign-in in your browser")
        // The text shows while the start request is still on IO; the page opens after it.
        return d.awaitOpened().data.toString()
    }

    @Test fun passwordSignInShowsTheAccountAndSignOutForgetsIt() {
        signInWith("ana@example.com", "pass1234")
        d.until("ana@example.com · free")
        sheetCloses()
        // The session values are emails, and exactly one, for this user, must exist.
        assertEquals(listOf("ana@example.com"), d.server.sessions.values.toList())

        d.click("Sign out").until("Sign in")
        // The restart proves the sign-out was stored, not just shown.
        d.restart().until("Sign in")
        assertFalse(d.texts().any { it.startsWith("ana@example.com") })
    }

    @Test fun passwordRefusalsShowTheirReasons() {
        signInWith("ana@example.com", "wrong")
        d.until("That email and password did not match.")
        assertTrue("Sign in to NordaVia" in d.texts())
        d.type("Email", "two@example.com").type("Password", "pass1234").click("Sign in", lastSignIn())
        d.until("This account needs a second step. Sign in through the browser instead.")
        assertTrue(d.server.sessions.isEmpty())
    }

    @Test fun googleSignInUsesThePhonesAccountElsePointsToTheBrowser() {
        // With GoogleSignInStandIn.account null, as Driver sets it, the app points to the browser;
        // the sheet stays open, so the second tap needs no reopening.
        d.click("Sign in").click("Continue with Google").until("No Google account on this phone. Use the browser option instead.")
        GoogleSignInStandIn.account = "gina@example.com"
        d.click("Continue with Google").until("gina@example.com · free")
        sheetCloses()
        assertEquals(listOf("gina@example.com"), d.server.sessions.values.toList())
    }

    @Test fun browserSignInOpensTheVerifyPageAndSignsIn() {
        val url = startBrowserSignIn()
        assertTrue(url, url.startsWith("${d.server.base}/auth/verify?code="))
        // confirm posts the form as the browser would and returns the status followed by the page
        // text; only the status is checked.
        assertTrue(d.confirm(url, "ana@example.com", "pass1234").startsWith("200"))
        d.until("ana@example.com · free", 30)
        sheetCloses()
    }

    @Test fun browserSignInSurvivesClosingTheApp() {
        val url = startBrowserSignIn()
        d.restart()
        // The user confirms while the app is closed, and the relaunched app still completes the
        // sign-in; afterwards no pending sign-in is left and exactly one session exists.
        assertTrue(d.confirm(url, "ana@example.com", "pass1234").startsWith("200"))
        d.until("ana@example.com · free", 30)
        assertTrue(d.server.signIns.isEmpty())
        assertEquals(1, d.server.sessions.size)
    }

    @Test fun expiredBrowserSignInIsToldToTryAgain() {
        val code = startBrowserSignIn().substringAfter("code=")
        // An expiresAt of 0 puts the pending sign-in in the past, so the app must report the
        // expiry and drop its waiting text.
        d.server.signIns[code]!!.expiresAt = 0
        d.until("That sign-in request expired. Try again.", 30)
        assertFalse("Confirm the sign-in in your browser, then come back." in d.texts())
    }

    @Test fun startRefreshesTheAccountAndSignsOutARejectedSession() {
        signInWith("ana@example.com", "pass1234")
        d.until("ana@example.com · free")
        d.server.accounts["ana@example.com"]!!.tier = "plus"
        // The tier was changed only on the server, so seeing plus after a restart shows that start
        // refreshes the account instead of reusing the stored one.
        d.restart().until("ana@example.com · plus")
        d.server.endSessions("ana@example.com")
        d.restart().until("Sign in")
        assertFalse(d.texts().any { it.startsWith("ana@example.com") })
    }
}
