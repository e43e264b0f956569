package com.nordavia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.nordavia.app.data.Feedback
import com.nordavia.app.data.Library
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2 to 7, saving what a looked-up link offers, run from MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private var d: Driver? = null
    private val demo = File("stubs/media/demo")

    @After fun stop() { d?.close() }

    /** Starts the app on [media], looks up [link] and waits for its [title]. */
    private fun lookUp(link: String = "https://example.com/watch?v=demo", title: String = "Demo clip", media: File = File("stubs/media")) =
        Driver(compose, media).launch().also { d = it }.type("Paste a video link", link).click("Look up").until(title)

    /** A media folder with one video [id] made of [files]. */
    private fun folder(id: String, title: String, vararg files: Pair<String, ByteArray>): File {
        val dir = tmp.newFolder("media", id)
        File(dir, "title.txt").writeText(title)
        files.forEach { (name, bytes) -> File(dir, name).writeBytes(bytes) }
        return dir.parentFile!!
    }

    private fun waitFor(what: () -> Boolean) = compose.waitUntil(30_000) { d!!.settle(); what() }

    /** Waits for the job to end, then checks it is Done (the screen tells why if not). */
    private fun Driver.done() = apply {
        waitFor { texts().any { it == "Done" || it.startsWith("Failed: ") } }
        assertTrue(texts().toString(), "Done" in texts())
    }

    private fun saved(name: String) = d!!.downloads().single { it.name == name }.readBytes()

    @Test fun mergedVideoSavesVideoThenAudio() {
        val d = lookUp().click("Download", 0).done()
        assertArrayEquals(demo.resolve("1080p.video.mp4").readBytes() + demo.resolve("audio.m4a").readBytes(), saved("Demo clip.mp4"))
        assertEquals(1, d.downloads().size)
        assertTrue("Demo clip · 1080p" in d.texts())
        d.until("1 file")
        assertEquals("Demo clip.mp4", Library.items.value.single().filename)
        waitFor { "Saved to Downloads: Demo clip.mp4" in d.notifications() }
    }

    /** VP9 video goes into WebM, its AAC audio through the Opus encoder (48 kHz, whole 20 ms frames) first. */
    @Test fun vp9VideoIsSavedAsWebm() {
        val video = byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte()) + "vp9 frames".toByteArray()
        val media = folder("web", "Web clip", "1080p.video.webm" to video, "audio.m4a" to ByteArray(4000) { it.toByte() })
        val d = lookUp("https://example.com/watch?v=web", "Web clip", media).click("Download", 0).done()
        assertEquals(listOf("Web clip.webm"), d.downloads().map { it.name })
        val out = saved("Web clip.webm")
        assertArrayEquals(video, out.copyOf(video.size))
        // The host's codecs pass samples through, so the Opus track is the resampled PCM: 960 stereo frames a packet.
        val opus = out.size - video.size
        assertTrue("$opus", opus > 0 && opus % (960 * 2 * 2) == 0)
    }

    @Test fun audioAndAudioTrackAreSavedAsTheyCame() {
        val d = lookUp().click("Download", 2).click("Download", 4)
        waitFor { d.texts().count { it == "Done" } == 2 }
        assertArrayEquals(demo.resolve("audio.m4a").readBytes(), saved("Demo clip.m4a"))
        assertArrayEquals(demo.resolve("track.de.m4a").readBytes(), saved("Demo clip.de.m4a"))
    }

    /** LAME encodes the decoded audio: the file starts with an MPEG-1 Layer III frame at 192 kbps, 44.1 kHz. */
    @Test fun mp3IsEncodedByLame() {
        val d = lookUp().click("Download", 3).done()
        val head = saved("Demo clip.mp3").take(3).map { it.toInt() and 0xFF }
        assertEquals(listOf(0xFF, 0xFA, 0xB0), listOf(head[0], head[1] and 0xFE, head[2] and 0xFC))
        assertTrue("Demo clip · MP3" in d.texts())
    }

    @Test fun photoIsSavedAsJpeg() {
        lookUp("https://example.com/p/post1", "Photo post").click("Download", 1).done()
        assertArrayEquals(File("stubs/media/post1/photo_2.jpg").readBytes(), saved("Photo post_2.jpg"))
        assertEquals("JPG", Library.items.value.single().label)
    }

    /** The first 425 is waited out and the download tried again. */
    @Test fun gateIsWaitedOutThenDownloads() {
        val d = lookUp()
        d.server.gateSeconds = 2
        d.click("Download", 0).until("Waiting")
        waitFor { d.notifications().any { it.startsWith("Demo clip: Waiting ") && it.endsWith("s") } }
        d.done()
        assertEquals(listOf("Demo clip.mp4"), d.downloads().map { it.name })
    }

    /** A second 425 after the wait fails the job with the server's message. */
    @Test fun gateStillClosedAfterTheWaitFails() {
        val d = lookUp()
        d.server.gateSeconds = 2
        d.click("Download", 1).until("Waiting")
        d.server.holdGates(60)
        d.until("Failed: Free downloads start after a short wait.")
        waitFor { "Demo clip: Free downloads start after a short wait." in d.notifications() }
        assertTrue(d.downloads().isEmpty())
    }

    /** A cancel in the gate's last second still ends the job as Cancelled, with nothing saved. */
    @Test fun cancelWhileWaitingAtTheGate() {
        val d = lookUp()
        d.server.gateSeconds = 1
        d.click("Download", 1).until("Waiting 1 s").click("Cancel")
        // The service posts nothing for a cancel and takes its progress notification away when it stops.
        waitFor { d.notifications().isEmpty() }
        assertTrue(d.texts().toString(), "Cancelled" in d.texts())
        assertFalse("Cancel all" in d.texts())
        assertTrue(d.downloads().isEmpty())
    }

    /** Clear finished keeps what still runs; Cancel all stops the waiting and the queued job. */
    @Test fun cancelAllAndClearFinished() {
        val d = lookUp().click("Download", 2).done()
        d.server.gateSeconds = 60
        d.click("Download", 1).click("Download", 3).until("Waiting")
        assertTrue("Queued" in d.texts())
        d.click("Clear finished")
        waitFor { "Demo clip · M4A" !in d.texts() }
        assertTrue(d.texts().containsAll(listOf("Demo clip · 360p", "Demo clip · MP3")))
        d.click("Cancel all")
        waitFor { d.texts().count { it == "Cancelled" } == 2 }
        d.click("Clear finished")
        waitFor { d.texts().none { it.startsWith("Demo clip · ") } }
        assertEquals(listOf("Demo clip.m4a"), d.downloads().map { it.name })
    }

    /** A stream gone after the lookup fails the job, tells the user and keeps the reason for a report. */
    @Test fun missingStreamFailsTheJob() {
        val media = folder("gone", "Gone clip", "360p.mp4" to ByteArray(100))
        val d = lookUp("https://example.com/watch?v=gone", "Gone clip", media)
        File(media, "gone/360p.mp4").delete()
        val msg = "The source refused this download (HTTP 404)."
        d.click("Download", 0).until("Failed: $msg")
        waitFor { "Gone clip: $msg" in d.notifications() }
        assertEquals(msg, Feedback.lastError())
        assertTrue(d.downloads().isEmpty())
    }
}
