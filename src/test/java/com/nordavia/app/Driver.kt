package com.nordavia.app

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.nordavia.app.data.Feedback
import com.nordavia.app.data.Library
import com.nordavia.app.download.DownloadService
import com.nordavia.app.download.Jobs
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.GoogleSignInStandIn
import stubs.MediaParserStandIn
import stubs.MediaStoreStandIn
import stubs.StubServer

/**
 * Drives MainActivity under Robolectric against the stubs/ server as a person would: types, taps,
 * waits for text, and runs the download service that a tap starts.
 */
class Driver(private val compose: ComposeTestRule, media: File = File("stubs/media")) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val server = StubServer(media, Files.createTempDirectory("stub").toFile()).start().apply { pointAppHere() }

    init {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        MediaParserStandIn.install()
        // The app's singletons outlive a test in Robolectric's sandbox; a phone starts them afresh.
        Jobs.cancelAll(); Jobs.clearFinished(); Library.clear(app); Feedback.remember(null)
        GoogleSignInStandIn.account = null
    }
    private var scenario: ActivityScenario<MainActivity>? = null
    private var startId = 0
    // One service, as on the phone: its one thread runs the downloads in turn.
    private val service = Robolectric.buildService(DownloadService::class.java).create()

    fun launch() = apply { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /** Closes the app and starts it again; what the phone stored stays. */
    fun restart() = apply { scenario?.close(); launch() }

    fun activity(): MainActivity { var a: MainActivity? = null; scenario!!.onActivity { a = it }; return a!! }

    fun type(label: String, text: String) = apply {
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(text)
    }

    fun click(text: String, n: Int = 0) = apply {
        compose.onAllNodes(hasText(text) or hasContentDescription(text))[n].performClick()
        settle()
    }

    /** Runs what a tap started, then lets the screen catch up. */
    fun settle() = apply {
        while (true) {
            val i: Intent = shadowOf(app).nextStartedService ?: break
            service.withIntent(i).startCommand(0, ++startId)
        }
        compose.waitForIdle()
    }

    /** Waits until [text] shows anywhere on the screen. */
    fun until(text: String, seconds: Long = 30) = apply {
        compose.waitUntil(seconds * 1000) {
            settle()
            texts().any { it.contains(text) }
        }
    }

    /** Every text on the screen and its sheets, top to bottom. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    /** The URLs the app opened in other apps (browser, settings, installer). */
    fun opened(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** Waits for the next page the app opens, which may come after a request on IO. */
    fun awaitOpened(): Intent {
        var got: Intent? = null
        compose.waitUntil(30_000) { settle(); got = opened().firstOrNull(); got != null }
        return got!!
    }

    fun notifications(): List<String> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { "${it.extras.getString("android.title")}: ${it.extras.getCharSequence("android.text")}" }

    /** The files saved in the phone's Downloads folder. */
    fun downloads(): List<File> =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()?.sortedBy { it.name }.orEmpty()

    /** What the user does in the browser: fills the sign-in page at [url] and sends it. */
    fun confirm(url: String, email: String, password: String): String {
        val form = okhttp3.FormBody.Builder().add("email", email).add("password", password).build()
        return okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).post(form).build()).execute()
            .use { "${it.code} ${it.body?.string().orEmpty().replace(Regex("<[^>]+>"), " ").trim()}" }
    }

    fun screenshot(name: String): File {
        compose.waitForIdle()
        val view = activity().window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        return File("target/screenshots", name).apply { parentFile!!.mkdirs(); outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    fun close() { scenario?.close(); server.stop() }
}
