package com.nordavia.app.download

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Joins a downloaded video stream and its audio into one file, copying the encoded samples as
 * they are: [MediaExtractor] reads them, [MediaMuxer] writes them.
 *
 * VP8 and VP9 video goes into WebM, everything else into MP4. WebM takes only Opus or Vorbis
 * audio, so other audio (AAC) is first turned into Opus by [OpusEncoder] in the working directory.
 */
object Muxer {

    private val WEBM_AUDIO = setOf(MediaFormat.MIMETYPE_AUDIO_OPUS, MediaFormat.MIMETYPE_AUDIO_VORBIS)

    /** A failure that is not user cancellation. */
    class Failed(message: String, cause: Throwable? = null) : IOException(message, cause)

    /** One source track: its extractor (with the track selected), format and muxer track. */
    private class Track(val ex: MediaExtractor, val format: MediaFormat) {
        var index = -1
    }

    /** "webm" for VP8 or VP9 video, otherwise "mp4". */
    fun containerFor(video: File): String {
        val track = open(video, "video/") ?: return "mp4"
        track.ex.release()
        val mime = track.format.getString(MediaFormat.KEY_MIME)
        return if (mime == MediaFormat.MIMETYPE_VIDEO_VP8 || mime == MediaFormat.MIMETYPE_VIDEO_VP9) "webm" else "mp4"
    }

    /**
     * Write [video] and [audio] into [out]. Without a separate [audio] the video file's own audio
     * track, if any, is kept. Blocks until done.
     *
     * @throws Downloader.Cancelled if [cancelled] went true between samples.
     * @throws Failed on other failures, with a message fit to show the user.
     */
    fun mux(
        video: File,
        audio: File?,
        out: FileDescriptor,
        workDir: File?,
        cancelled: () -> Boolean = { false },
        onProgress: (Float) -> Unit = {},
    ) {
        val tracks = mutableListOf<Track>()
        var muxer: MediaMuxer? = null
        var started = false
        try {
            val webm = containerFor(video) == "webm"
            tracks += open(video, "video/") ?: throw Failed("The download has no video in it.")
            val audioSource = audio ?: video
            var sound = open(audioSource, "audio/")
            if (webm && sound != null && sound.format.getString(MediaFormat.KEY_MIME) !in WEBM_AUDIO) {
                sound.ex.release()
                val opus = File(workDir ?: video.parentFile, "audio.ogg")
                OpusEncoder.transcode(audioSource, opus, cancelled)
                sound = open(opus, "audio/") ?: throw Failed("The converted audio could not be read.")
            }
            sound?.let { tracks += it }

            val m = MediaMuxer(out, if (webm) MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM else MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = m
            tracks.forEach { it.index = m.addTrack(it.format) }
            m.start()
            started = true

            val durationUs = tracks.maxOf { if (it.format.containsKey(MediaFormat.KEY_DURATION)) it.format.getLong(MediaFormat.KEY_DURATION) else 0L }
            val maxSample = tracks.maxOf { if (it.format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) it.format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 0 }
            val buf = ByteBuffer.allocate(maxOf(maxSample, 1 shl 20))
            val info = MediaCodec.BufferInfo()
            val live = tracks.toMutableList()
            var lastPct = 0f
            while (live.isNotEmpty()) {
                if (cancelled()) throw Downloader.Cancelled()
                // The track whose next sample comes first, so video and audio stay interleaved.
                val t = live.minBy { it.ex.sampleTime }
                buf.clear()
                val size = t.ex.readSampleData(buf, 0)
                if (size < 0) { live.remove(t); continue }
                val flags = if ((t.ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                info.set(0, size, t.ex.sampleTime, flags)
                m.writeSampleData(t.index, buf, info)
                t.ex.advance()
                if (durationUs > 0) {
                    val pct = (info.presentationTimeUs.toFloat() / durationUs).coerceIn(0f, 1f)
                    if (pct - lastPct >= 0.01f) { lastPct = pct; onProgress(pct) }
                }
            }
            m.stop()
            started = false
            onProgress(1f)
        } catch (c: Downloader.Cancelled) {
            throw c
        } catch (f: Failed) {
            throw f
        } catch (f: OpusEncoder.Failed) {
            throw f
        } catch (e: Exception) {
            Log.e("NordaVia", "mux failed: ${e.javaClass.simpleName}: ${e.message}", e)
            throw Failed("The video and audio could not be joined.", e)
        } finally {
            if (started) runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
            tracks.forEach { runCatching { it.ex.release() } }
        }
    }

    /** The first track of [file] whose mime starts with [prefix], selected; null when there is none. */
    private fun open(file: File, prefix: String): Track? {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(file.absolutePath)
            val i = (0 until ex.trackCount).firstOrNull {
                ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(prefix) == true
            }
            if (i != null) {
                ex.selectTrack(i)
                return Track(ex, ex.getTrackFormat(i))
            }
        } catch (e: IOException) {
            Log.w("NordaVia", "no $prefix track in ${file.name}: ${e.message}")
        }
        ex.release()
        return null
    }
}
