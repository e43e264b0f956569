/*
 * Drives MainActivity through a Driver over a private copy of stubs/media, checking the subtitle
 * sheet against the server's converted output and the library list against Downloads and
 * library.json. Each test starts from a looked-up demo link. The library tests first save an audio
 * file and then a 360p video, so the list holds two rows, newest first. Some tests add or delete
 * files in the media copy partway through, so the server reports a missing track or lists a
 * duplicate one.
 */
package com.nordavia.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import com.nordavia.app.data.Library
import java.io.File
import java.nio.file.Files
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

/** Job 8, saving subtitles, and job 9, the library of saved files, run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SubtitleLibraryTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Each test instance gets a fresh copy, so files added or deleted below cannot change
     * stubs/media or carry over to the next test; stop() removes the copy.
     */
    private val media = Files.createTempDirectory("media").toFile().also { File("stubs/media").copyRecursively(it) }
    private lateinit var d: Driver

    @Before fun start() {
        d = Driver(compose, media).launch()
        d.type("Paste a video link", "https://example.com/watch?v=demo").click("Look up").until("Demo clip")
    }
    @After fun stop() { d.close(); media.deleteRecursively() }

    private fun saved(name: String) = d.downloads().single { it.name == name }.readText()
    /**
     * Takes only the texts from the Library heading on, so format labels shown higher on the
     * screen are not counted.
     */
    private fun library() = d.texts().dropWhile { it != "Library" }
    /** Audio (M4A), then 360p; the finished jobs and the formats are cleared so the library shows whole. */
    private fun saveAudioThenVideo() {
        // Index 2 is the M4A audio and index 1 the 360p video; each save waits for the library
        // count before the next one starts.
        d.click("Download", 2).until("1 file")
        d.click("Download", 1).until("2 files")
        d.click("Clear finished").click("Reset")
    }
    private fun menu(row: Int, item: String) {
        compose.onAllNodesWithContentDescription("More")[row].performClick()
        d.settle().click(item)
    }

    @Test fun subtitleSheetListsFiltersAndSavesConvertedTracks() {
        d.click("Subtitles").until("Filter by name or language code")
        val shown = d.texts()
        // The server's file names put sub.de before sub.en, so English coming first is the app's
        // own ordering.
        assertTrue(shown.indexOf("English") in 0 until shown.indexOf("German"))
        // Names match anywhere, codes from their start, in any case.
        d.type("Filter by name or language code", "ger")
        assertEquals(listOf(false, true), listOf("English", "German").map { it in d.texts() })
        d.type("Filter by name or language code", "DE")
        assertEquals(listOf(false, true), listOf("English", "German").map { it in d.texts() })
        // Neither name contains fr and neither code starts with it, so the empty message shows;
        // the empty filter after it brings both rows back.
        d.type("Filter by name or language code", "fr").until("No language matches that.")
        d.type("Filter by name or language code", "")

        // SRT unless another chip is picked; the server converts each track.
        d.click("German").until("Saved as Demo clip.de.srt")
        // The server numbers cues from 1 and writes milliseconds after a comma; the VTT check
        // below expects a WEBVTT header and a dot instead.
        assertTrue(saved("Demo clip.de.srt").startsWith("1\n00:00:01,000 --> 00:00:02,500\nWillkommen zum Demo-Clip.\n"))
        d.click("VTT").click("English").until("Saved as Demo clip.en.vtt")
        assertTrue(saved("Demo clip.en.vtt").startsWith("WEBVTT\n\n00:00:01.000 --> 00:00:02.500\nWelcome to the demo clip.\n"))
        // TXT drops cue numbers and times and joins a cue's two rows with a space, which gives the
        // single second line here.
        d.click("TXT").click("English").until("Saved as Demo clip.en.txt")
        assertEquals(
            "Welcome to the demo clip.\nThis is the second line split over two rows.\nThanks for watching.\n",
            saved("Demo clip.en.txt"),
        )
    }

    @Test fun subtitleServerErrorIsShownAndNothingIsSaved() {
        d.click("Subtitles").until("Filter by name or language code")
        // The file is removed after the sheet is listed, so the row still shows, but its token no
        // longer names a file and the server answers 404 with this text.
        File(media, "demo/sub.en.srt").delete()
        d.click("English").until("That subtitle track is not available any more.")
        assertFalse(d.texts().any { it.startsWith("Saved as") })
        assertTrue(d.downloads().isEmpty())
    }

    /** Tracks that share a code and auto flag (an English SRT and VTT) are both listed. */
    @Test fun tracksSharingCodeAndAutoFlagAreBothListed() {
        // The copy has the same code and no auto part, so info lists two English entries; Look up
        // runs again so the sheet is rebuilt from the new answer.
        File(media, "demo/sub.en.srt").copyTo(File(media, "demo/sub.en.vtt"))
        d.click("Look up").until("Subtitles").click("Subtitles").until("Filter by name or language code")
        assertEquals(2, d.texts().count { it == "English" })
    }

    @Test fun libraryListsNewestFirstAndOutlivesTheApp() {
        saveAudioThenVideo()
        val before = library()
        // The 360p row, saved second, must come before the M4A row.
        assertTrue(before.indexOfFirst { it.startsWith("360p · ") } in 0 until before.indexOfFirst { it.startsWith("M4A · ") })

        // The phone ends the process: only library.json stays. The M4A file is deleted meanwhile.
        val json = File(d.app.filesDir, "library.json").readText()
        Library.clear(d.app)
        File(d.app.filesDir, "library.json").writeText(json)
        assertTrue(d.downloads().single { it.name == "Demo clip.m4a" }.delete())
        d.restart().until("2 files")
        val after = library()
        // The surviving 360p row still leads, and the deleted file's row is shown as missing
        // instead of by its format line.
        assertTrue(after.indexOfFirst { it.startsWith("360p · ") } in 0 until after.indexOf("File no longer on this phone"))
        assertFalse(after.any { it.startsWith("M4A · ") })
    }

    @Test fun rowMenuOpensSharesRemovesAndClearEmpties() {
        saveAudioThenVideo()
        // The result is dropped; the single() checks below rely on this call leaving only intents
        // opened after it.
        d.opened()

        // Newest first puts the M4A at row 1; the bytes read back through its content URI must
        // equal the server's audio.m4a.
        menu(1, "Open")
        val view = d.opened().single()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("audio/mp4", view.type)
        val bytes = d.app.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() }
        assertArrayEquals(File(media, "demo/audio.m4a").readBytes(), bytes)

        // Share wraps an ACTION_SEND carrying the same URI inside a chooser.
        menu(1, "Share")
        val chooser = d.opened().single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        assertEquals(view.data, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        // Row 0 is the 360p file, so only the M4A row is left afterwards.
        menu(0, "Remove")
        d.until("1 file")
        assertTrue(library().any { it.startsWith("M4A · ") })
        assertFalse(library().any { it.startsWith("360p · ") })

        d.click("Clear").until("Nothing saved yet")
        // Clear also rewrites library.json to an empty array.
        assertEquals("[]", File(d.app.filesDir, "library.json").readText())
    }
}
