/*
 * Runs the Plus checkout, the problem report and the in-app update against d.server, and checks
 * what the app opens, sends and shows. Each test works on a private copy of the media folder, so
 * deleting a release file cannot affect other tests. Each test also drains the pages opened on
 * start, so later calls to opened see only what the test caused. Sign-in goes through AppViewModel
 * directly, and later moves Robolectric's main-thread clock so the app's timed polling runs within
 * the test.
 */
package com.nordavia.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import com.nordavia.app.data.Auth
import com.nordavia.app.ui.AppViewModel
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.nio.file.Files
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 14, buying Plus, job 15, reporting a problem, and job 16, updating the app, run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class PlusFeedbackUpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Copied before each test and deleted in stop; the update tests read and delete the release
     * file in this copy.
     */
    private val media = Files.createTempDirectory("media").toFile().also { File("stubs/media").copyRecursively(it) }
    private lateinit var d: Driver

    // The permission request the app makes on start is not a page it opened.
    @Before fun start() { d = Driver(compose, media).launch().apply { opened() } }
    @After fun stop() { d.close(); media.deleteRecursively() }

    /**
     * ViewModelProvider on the running activity returns the same AppViewModel that the screen
     * uses, so calls on it show up on screen.
     */
    private fun model() = ViewModelProvider(d.activity())[AppViewModel::class.java]
    private fun signIn() {
        // Skips the sign-in sheet by calling the model directly; the wait then accepts any tier
        // after the email.
        model().signInWithPassword(d.app, "ana@example.com", "pass1234")
        d.until("ana@example.com · ")
        // The sheet may still be closing after the account shows, so the test waits for its title
        // to go.
        compose.waitUntil(10_000) { d.settle(); "Sign in to NordaVia" !in d.texts() }
    }
    /** Lets [ms] pass on the main thread's clock, which Robolectric holds still otherwise. */
    private fun later(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); Thread.sleep(50); d.settle() }

    @Test fun checkoutOfThePickedPlanShowsPlusOncePaid() {
        signIn()
        d.click("Plus").until("Plus, monthly")
        compose.onNodeWithText("Plus, monthly").assertIsSelected()
        d.click("Plus, yearly")
        compose.onNodeWithText("Plus, yearly").assertIsSelected()
        compose.onNodeWithText("Plus, monthly").assertIsNotSelected()

        d.click("Continue to checkout").until("Waiting for your payment to go through…")
        // opened drains the started activities, so single also proves that checkout opened exactly
        // one page.
        val pay = d.opened().single()
        assertEquals(Intent.ACTION_VIEW, pay.action)
        val session = pay.dataString!!.substringAfter("${d.server.base}/billing/pay?session=")
        // The session id taken from the pay URL must map to this account and the yearly plan on
        // the server.
        assertEquals("ana@example.com" to "plus_year", d.server.checkouts[session])
        // While the account is still free, 2.5 s of simulated time leaves the app waiting.
        later(2_500)
        assertTrue(d.texts().containsAll(listOf("Waiting for your payment to go through…", "ana@example.com · free")))

        d.server.accounts["ana@example.com"]!!.apply { paying = true; tier = "plus" }
        // Each pass moves the clock 2.5 s so the app asks the server again, until the sheet's
        // title is gone.
        compose.waitUntil(30_000) { later(2_500); "NordaVia Plus" !in d.texts() }
        assertTrue("ana@example.com · plus" in d.texts())
        assertTrue(Auth.account.value!!.paying)
    }

    @Test fun checkoutWithoutPaymentStopsWaitingAndKeepsTheSheet() {
        signIn()
        d.click("Plus").until("Plus, monthly").click("Continue to checkout").until("Waiting for your payment to go through…")
        // The app gives up after about 30 s of asking the server.
        compose.waitUntil(30_000) { later(2_500); "Waiting for your payment to go through…" !in d.texts() }
        // After giving up, the sheet is back at its checkout button and the account stays free.
        assertTrue(d.texts().containsAll(listOf("NordaVia Plus", "Continue to checkout", "ana@example.com · free")))
    }

    @Test fun checkoutNeedsASignedInAccountWithoutPlus() {
        d.click("Plus").until("Sign in to NordaVia")
        assertFalse("NordaVia Plus" in d.texts())

        d.server.accounts["ana@example.com"]!!.paying = true
        signIn()
        d.click("Plus").until("Plus, monthly").click("Continue to checkout").until("This account already has Plus.")
        d.server.endSessions("ana@example.com")
        // Ending the session on the server makes the next checkout fail for lack of sign-in, and
        // the app reopens the sign-in sheet.
        d.click("Continue to checkout").until("Sign in first, then Plus can go on your account.").until("Sign in to NordaVia")
        // Nothing was opened since the drain at start, either for the refused checkout or for the
        // signed-out one.
        assertTrue(d.opened().isEmpty())
    }

    @Test fun feedbackCarriesTheDiagnosticsToTheServer() {
        signIn()
        d.type("Paste a video link", "https://example.com/watch?v=nothing-here").click("Look up").until("That link is not one we can read.")
        d.click("Report a problem").until("Last error: That link is not one we can read.")
        // A message of spaces alone must keep Send disabled, so blank input is judged after
        // trimming.
        d.type("What you were doing", "   ")
        compose.onNodeWithText("Send").assertIsNotEnabled()
        d.type("What you were doing", " Nothing loads ").type("Your email, optional", "ana@example.com")
        d.click("Send").until("Thanks, that reached us.")

        val r = d.server.feedback.single()
        // The server record holds the trimmed message, the failed lookup's text as last_error, and
        // the account's tier and sign-in state, all compared as strings.
        assertEquals(listOf("Nothing loads", "ana@example.com", "That link is not one we can read.", "free", "true"),
            listOf("message", "email", "last_error", "tier", "signed_in").map { r.get(it).toString() })
        assertTrue(r.getString("android"), r.getString("android").matches(Regex("Android .+ \\(API 35\\)")))
        assertTrue(r.getString("device").isNotBlank())
        assertTrue(File(d.server.feedbackDir, "1.json").readText().contains("\"Nothing loads\""))
    }

    /**
     * Native graphics let the app decode and re-encode a real bitmap.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun feedbackScreenshotGoesAsAShrunkJpeg() {
        val png = File(d.app.cacheDir, "shot.png").also { ImageIO.write(BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "png", it) }
        d.click("Report a problem").until("Tell us what happened")
        // Sent through the model, with an empty email and a file Uri, since no picker is driven
        // here.
        model().sendFeedback(d.app, "See the picture", "", Uri.fromFile(png))
        d.until("Thanks, that reached us.", 60)

        val r = d.server.feedback.single()
        assertEquals("See the picture", r.getString("message"))
        val jpg = File(d.server.feedbackDir, r.getString("screenshot")).readBytes()
        // A JPEG starts with the bytes FF D8, which shows that the PNG was re-encoded.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpg.copyOf(2))
        // 4000 × 3000 halved once gives 2000 × 1500, whose longest edge already fits within 2880.
        val img = ImageIO.read(jpg.inputStream())
        // Halved until the longest edge is at most 2880 px, and no further.
        assertEquals(listOf(2000, 1500), listOf(img.width, img.height))
    }

    @Test fun feedbackServerErrorIsShownAndTheDraftKept() {
        d.click("Report a problem").until("Tell us what happened")
        d.server.minVersion = "9.0"
        // Against a too-old build, the send fails and shows the server's message.
        d.type("What you were doing", "It broke").click("Send").until("This version of NordaVia is too old. Update the app to keep going.")
        d.server.minVersion = null
        // Send is tapped again without retyping, so the draft must still be in the field.
        d.click("Send").until("Thanks, that reached us.")
        assertEquals("It broke", d.server.feedback.single().getString("message"))
    }

    @Test fun updateAsksForInstallPermissionThenHandsTheApkToTheInstaller() {
        d.until("Version 0.1.12 is ready").until("Faster downloads and a clearer sign-in screen.")
        // Without the install permission, the app opens the settings page for its own package
        // instead of downloading.
        d.click("Update").until("Allow NordaVia to install apps, then tap Update again.")
        val settings = d.opened().single()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.nordavia.app", settings.dataString)

        shadowOf(d.app.packageManager).setCanRequestPackageInstalls(true)
        d.click("Update")
        // The APK downloads first, so the test waits for the installer page instead of reading it
        // at once.
        val install = d.awaitOpened()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer must be granted read access to the content Uri, and the bytes behind that
        // Uri must match the release file.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val apk = d.app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertArrayEquals(File(media, "releases/nordavia-13-0.1.12.apk").readBytes(), apk)
        assertFalse("Allow NordaVia to install apps, then tap Update again." in d.texts())
    }

    @Test fun failedUpdateShowsWhyAndLaterHidesTheBanner() {
        shadowOf(d.app.packageManager).setCanRequestPackageInstalls(true)
        d.until("Version 0.1.12 is ready")
        File(media, "releases/nordavia-13-0.1.12.apk").delete()
        // With the release file deleted, the download gets a 404; the app shows the reason and
        // opens no installer.
        d.click("Update").until("The source refused this download (HTTP 404).")
        assertTrue(d.opened().isEmpty())
        d.click("Later")
        assertFalse(d.texts().any { it.startsWith("Version 0.1.12") })
    }
}
