/*
 * Tests the rules under the download jobs one unit at a time, without MainActivity. The range
 * tests run Downloader against local HTTP servers built by serve, which log each Range header into
 * asked, and part and whole answer with a partial or a full body. The gate wait is checked on
 * OkHttp responses built in the test. Store, Job, VideoInfo, Saved and Library are called
 * directly, and the Opus test feeds hand-made 5.1 PCM through Robolectric's codec and extractor
 * shadows. The servers that serve starts are stopped after each test.
 */
package com.nordavia.app

import android.app.Application
import android.media.MediaFormat
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.nordavia.app.data.Library
import com.nordavia.app.data.Saved
import com.nordavia.app.data.VideoInfo
import com.nordavia.app.data.gateWaitOrNull
import com.nordavia.app.download.Downloader
import com.nordavia.app.download.Job
import com.nordavia.app.download.OpusEncoder
import com.nordavia.app.download.Phase
import com.nordavia.app.download.Store
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import stubs.MediaParserStandIn
import stubs.MediaStoreStandIn

/** The rules the download jobs rest on: ranges and retries, the gate's wait, file names, progress, parsing, the library. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The values change from byte to byte, so a part written at the wrong offset fails the array
     * comparison.
     */
    private val data = ByteArray(1000) { (it * 31 % 251).toByte() }
    /**
     * Copy-on-write, because the servers' pool threads add to it while the test reads it.
     */
    private val asked = CopyOnWriteArrayList<String>()
    private val servers = mutableListOf<HttpServer>()

    @After fun stop() = servers.forEach { it.stop(0) }

    /** A local server; [answer] gets each request and its Range header ("" without one). */
    private fun serve(answer: (HttpExchange, String) -> Unit): String {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.executor = Executors.newCachedThreadPool()
        // Each exchange is closed in finally, so an answer that throws or sends a short body still
        // ends the response.
        s.createContext("/") { ex ->
            try { ex.requestHeaders.getFirst("Range").orEmpty().also { asked += it }.let { answer(ex, it) } } finally { ex.close() }
        }
        servers += s.apply { start() }
        return "http://127.0.0.1:${s.address.port}/f"
    }

    /** 206 for bytes [a]..[b] of [data], of which only the first [sent] go out (chunked, so a short body ends cleanly). */
    private fun part(ex: HttpExchange, a: Int, b: Int, sent: Int = b - a + 1) {
        ex.responseHeaders.set("Content-Range", "bytes $a-$b/${data.size}")
        // A length of 0 makes the server send the body chunked, so a body shorter than its
        // Content-Range ends without a length error; a full part goes out with its exact length.
        ex.sendResponseHeaders(206, if (sent == b - a + 1) sent.toLong() else 0)
        ex.responseBody.write(data, a, sent)
    }

    private fun whole(ex: HttpExchange, code: Int, body: ByteArray) { ex.sendResponseHeaders(code, body.size.toLong()); ex.responseBody.write(body) }

    @Test fun aPartCutShortIsRetriedFromWhereItStopped() {
        val cut = AtomicBoolean()
        val url = serve { ex, r ->
            val (a, b) = r.removePrefix("bytes=").split('-').map { it.toInt() }
            // Only the first request that starts at 500 is cut to 100 bytes; compareAndSet lets
            // the retry through whole.
            part(ex, a, b, if (a == 500 && cut.compareAndSet(false, true)) 100 else b - a + 1)
        }
        val dest = File(app.cacheDir, "parts")
        val counted = AtomicLong()
        // counted keeps the highest progress reported, so it would reach 1100 if the retried 100
        // bytes were counted again.
        assertEquals(1000L, Downloader(parts = 2).fetch(url, dest) { p -> counted.accumulateAndGet(p.bytes, ::maxOf) })
        assertArrayEquals(data, dest.readBytes())
        // The retry asks only for what is missing, and its first 100 bytes are not counted twice.
        assertTrue("$asked", asked.containsAll(listOf("bytes=0-0", "bytes=0-499", "bytes=500-999", "bytes=600-999")))
        assertEquals(1000L, counted.get())
    }

    /** No size on the probe: one plain download. A size but whole files for the parts, or a refused build: it fails. */
    @Test fun serversThatDoNotServeRanges() {
        val dest = File(app.cacheDir, "whole")
        // Every answer is a plain 200, so the probe learns no size and the file comes down in one
        // request.
        assertEquals(1000L, Downloader().fetch(serve { ex, _ -> whole(ex, 200, data) }, dest) {})
        assertArrayEquals(data, dest.readBytes())

        // The probe gets a 206 with a size, but each part then gets a whole 200; the fetch fails
        // once the attempts run out, and the reason sits in the cause.
        val refusing = serve { ex, r -> if (r == "bytes=0-0") part(ex, 0, 0) else whole(ex, 200, data) }
        val e = assertThrows(Downloader.Failed::class.java) { Downloader(parts = 1, attemptsPerPart = 2).fetch(refusing, dest) {} }
        assertEquals("The source refused a range request (HTTP 200).", e.cause?.message)

        val old = serve { ex, _ -> whole(ex, 426, "Update NordaVia to keep saving.".toByteArray()) }
        // A 426 fails the fetch with the server's body as the message.
        assertEquals("Update NordaVia to keep saving.", assertThrows(Downloader.Failed::class.java) { Downloader().fetch(old, dest) {} }.message)
    }

    private fun response(code: Int, retryAfter: String?, body: String): Response = Response.Builder()
        .request(Request.Builder().url("http://127.0.0.1/").build()).protocol(Protocol.HTTP_1_1).code(code).message("")
        .apply { retryAfter?.let { header("Retry-After", it) } }.body(body.toResponseBody()).build()

    @Test fun gateWaitClampsRetryAfterAndFallsBackToAMessage() {
        // The expected seconds: 300 is cut to 120, 0 is raised to 1, " 7 " is trimmed to 7, and an
        // unreadable or missing header gives 10.
        mapOf("300" to 120, "0" to 1, " 7 " to 7, "soon" to 10, null to 10).forEach { (header, seconds) ->
            assertEquals("$header", seconds, gateWaitOrNull(response(425, header, ""))!!.seconds)
        }
        // A blank body falls back to the app's own message.
        assertEquals("Free downloads start after a short wait.", gateWaitOrNull(response(425, "5", "  "))!!.message)
        // A body the caller already read wins over the response's.
        assertEquals("Wait a bit.", gateWaitOrNull(response(425, "5", "other"), " Wait a bit. ")!!.message)
        // Only a 425 is a gate; a 429 gives null.
        assertNull(gateWaitOrNull(response(429, "5", "")))
    }

    /** Names are sanitised; a file stays pending until published, and a discarded one leaves nothing. */
    @Test fun storeNamesPublishesAndDiscards() {
        // Store's MediaStore calls go to MediaStoreStandIn, registered under the MediaStore
        // authority.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        fun pending(uri: Uri?) = app.contentResolver.query(uri!!, null, null, null, null)!!
            .use { it.moveToFirst(); it.getInt(it.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)) }
        val t = Store.create(app, "a/b:c.mp4", "video/mp4")
        assertEquals("a_b_c.mp4", t.displayName)
        FileOutputStream(t.descriptor.fileDescriptor).use { it.write(data) }
        // The written file stays pending, with IS_PENDING at 1, until publish sets it to 0.
        assertEquals(1, pending(t.uri))
        Store.publish(app, t)
        assertEquals(0, pending(t.uri))
        val blank = Store.create(app, "  ", "video/mp4")
        assertEquals("video.mp4", blank.displayName)
        Store.discard(app, blank)
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Only the published file remains, holding the bytes written through the descriptor; the
        // discarded one left nothing behind.
        assertEquals(listOf("a_b_c.mp4"), dir.list()!!.toList())
        assertArrayEquals(data, File(dir, "a_b_c.mp4").readBytes())
    }

    /** Downloading fills 0-90, muxing or converting 90-100; a converting job still counts as running. */
    @Test fun jobProgressAndActivity() {
        val j = Job(1, "T", "T.mp4", "1080p")
        // Downloading maps bytes over total onto 0 to 90: 50 of 200 is a quarter, 22.5, shown as
        // 22; 300 of 200 is capped at 90; with no total the result is 0.
        assertEquals(22, j.copy(phase = Phase.Downloading, bytes = 50, total = 200).pct)
        assertEquals(90, j.copy(phase = Phase.Downloading, bytes = 300, total = 200).pct)
        assertEquals(0, j.copy(phase = Phase.Downloading, bytes = 50).pct)
        // Muxing and converting map fraction onto 90 to 100: 0.5 gives 95, 0.25 gives 92.5 shown
        // as 92, and 1.5 is capped at 100.
        assertEquals(95, j.copy(phase = Phase.Muxing, fraction = .5f).pct)
        assertEquals(92, j.copy(phase = Phase.Converting, fraction = .25f).pct)
        assertEquals(100, j.copy(phase = Phase.Converting, fraction = 1.5f).pct)
        assertEquals(100, j.copy(phase = Phase.Done).pct)
        // Done, Failed and Cancelled are the only inactive phases; every other phase, Converting
        // included, is active.
        assertEquals(listOf(Phase.Done, Phase.Failed, Phase.Cancelled), Phase.values().filterNot { j.copy(phase = it).active })
    }

    @Test fun videoInfoDropsBlankTokensAndOrdersWhatItKeeps() {
        val json = """{"resolutions":[{"height":360,"download_token":"a","is_progressive":true},
            {"height":720,"quality_label":"","download_token":"b","endpoint":"merge"},{"height":1080,"download_token":" "}],
            "audio_tracks":[{"id":"en","download_token":""}],
            "subtitles":[{"code":"ar","name":"Arabic","is_auto":true,"download_token":"s"},{"code":"fr","name":"French","download_token":"s"},
            {"code":"en","name":"English","download_token":"s"}],
            "images":[{"download_token":""},{"download_token":"i"}]}"""
        val info = VideoInfo.parse(JSONObject(json))
        // Tokens that are blank, " " as well as "", drop the 1080p entry. Of the rest, 720p comes
        // first: its empty quality_label is replaced by the height and it keeps its given merge
        // endpoint. The progressive 360p entry gets the stream endpoint.
        assertEquals(listOf("720p" to "merge", "360p" to "stream"), info.resolutions.map { it.label to it.endpoint })
        assertTrue(info.audioTracks.isEmpty())
        assertEquals(listOf("en", "fr", "ar"), info.subtitles.map { it.code })
        // The image with the blank token is dropped, yet the kept one still has index 2, so the
        // index follows its place in the list, counted from 1.
        assertEquals(listOf(2 to "photo_2.jpg"), info.images.map { it.index to it.filename })
        // An explicit has_audio of false wins. Without that field, the first JSON reads true,
        // while the one holding a single non-progressive resolution reads false.
        assertTrue(info.hasAudio)
        assertTrue(!VideoInfo.parse(JSONObject(json).put("has_audio", false)).hasAudio)
        val silent = VideoInfo.parse(JSONObject("""{"resolutions":[{"height":360,"download_token":"a"}]}"""))
        assertEquals(listOf(false, "Video", "youtube"), listOf(silent.hasAudio, silent.title, silent.platform))
    }

    @Test fun savedRoundTripsThroughJson() {
        val s = Saved(7, "T", "T.mp4", "1080p", 123, 456, "content://media/1", "https://t/1.jpg")
        assertEquals(s, Saved.from(s.toJson()))
        val bare = s.copy(uri = null, thumbnail = null)
        // A null uri and a null thumbnail survive the round trip, and a blank uri reads back as
        // null.
        assertEquals(bare, Saved.from(bare.toJson()))
        assertNull(Saved.from(JSONObject().put("uri", "  ")).uri)
    }

    /** One entry per file, newest first, at most 300; entries without a uri are never merged. */
    @Test fun libraryDeduplicatesByUriAndKeeps300() {
        fun saved(id: Long, uri: String?) = Saved(id, "T$id", "T$id.mp4", "360p", 1, id, uri, null)
        Library.clear(app)
        listOf(saved(1, "content://a"), saved(2, "content://b"), saved(3, "content://a"), saved(4, null), saved(5, null))
            .forEach { Library.add(app, it) }
        assertEquals(listOf(5L, 4L, 3L, 2L), Library.items.value.map { it.id })
        (10L until 310L).forEach { Library.add(app, saved(it, "content://m/$it")) }
        assertEquals(300, Library.items.value.size)
        // Adding 300 more makes 304 entries; the cap keeps the newest 300, from 309 down to 10, so
        // every earlier entry falls out.
        assertEquals(309L to 10L, Library.items.value.first().id to Library.items.value.last().id)
    }

    /** 5.1 audio for a WebM reaches the Opus encoder as stereo: each front on its side, the rest shared at half weight. */
    @Test fun opusEncoderMixesSurroundDownToStereo() {
        MediaParserStandIn.install()
        // A decoder buffer holds whole frames, as a phone's does; the host's codecs pass the PCM through.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(960 * 12, 960 * 12) { i, o -> o.put(i) })
        val pcm = ByteBuffer.allocate(960 * 12).order(ByteOrder.nativeOrder())
        // Each frame holds the fronts 3000 and -3000, then 600, 0, 300 and -300 in the other four
        // channels.
        repeat(960) { shortArrayOf(3000, -3000, 600, 0, 300, -300).forEach { pcm.putShort(it) } }
        val src = File(app.cacheDir, "a.m4a").apply { writeBytes(pcm.array()) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src.absolutePath),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 6), pcm.array())
        val out = File(app.cacheDir, "audio.ogg")
        // With the codecs passing samples through, the output file holds the mixed PCM itself.
        OpusEncoder.transcode(src, out)
        val stereo = ByteBuffer.wrap(out.readBytes()).order(ByteOrder.nativeOrder()).asShortBuffer()
        // One stereo frame comes out per frame in: 960 frames of 2 samples each.
        assertEquals(960 * 2, stereo.remaining())
        // Half of 600 + 0 + 300 - 300 is 300. Then (3000 + 300) / 3 gives 1100 and (-3000 + 300) /
        // 3 gives -900, where 3 equals the weights 1 + 4 × 0.5.
        assertEquals(listOf(1100, -900), listOf(stereo[0].toInt(), stereo[1].toInt()))
    }
}
