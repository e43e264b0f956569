package com.nordavia.app.download

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.ByteOrder

/**
 * Converts the audio of a downloaded file into an MP3 file, entirely
 * on-device.
 *
 * Three stages:
 *
 *  1. **Demux** — [MediaExtractor] pulls the first audio track out of the
 *     containing file. It reads raw encoded frames; it never decodes.
 *  2. **Decode** — [MediaCodec] turns those frames into PCM.
 *  3. **LAME** — [LameBridge] takes the PCM and writes MP3.
 *
 * The PCM is never written to disk; each decoded buffer is handed straight
 * to the encoder.
 *
 * Failures are thrown to the caller.
 */
object Mp3Encoder {

    /**
     * Transcode [input] to [output] as an MP3 at [kbps]. Runs on the
     * caller's thread and blocks until done.
     *
     * @throws Downloader.Cancelled if [cancelled] went true between frames.
     * @throws Failed on other failures, with a message fit to show the user.
     */
    fun transcode(
        input: File,
        output: File,
        kbps: Int = 192,
        cancelled: () -> Boolean = { false },
        onProgress: (Float) -> Unit = {},
    ) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        // 0 = not opened yet; encoder parameters depend on the stream we decode.
        var lame = 0L
        try {
            extractor.setDataSource(input.absolutePath)

            val trackIndex = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
            } ?: throw Failed("The file has no audio track.")

            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: ""
            // Used only for the progress bar.
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION))
                format.getLong(MediaFormat.KEY_DURATION) else 0L

            val decoder = MediaCodec.createDecoderByType(mime)
            codec = decoder
            decoder.configure(format, null, null, 0)
            decoder.start()

            var pcm = ShortArray(0)
            // Output buffer for the encoded MP3 bytes.
            val mp3 = ByteArray(64 * 1024)
            val bufferInfo = MediaCodec.BufferInfo()

            // A 10 ms wait keeps the loop coming back to the cancellation check.
            val timeoutUs = 10_000L
            var sawInputEos = false
            var sawOutputEos = false
            var lastPct = 0f
            // Channel count of the PCM the encoder was opened with.
            var channels = 0

            output.outputStream().use { out ->
                while (!sawOutputEos) {
                    if (cancelled()) throw Downloader.Cancelled()

                    if (!sawInputEos) {
                        val inIdx = decoder.dequeueInputBuffer(timeoutUs)
                        if (inIdx >= 0) {
                            val buf = decoder.getInputBuffer(inIdx)
                                ?: throw Failed("Decoder gave no input buffer.")
                            val size = extractor.readSampleData(buf, 0)
                            // A negative size means the extractor has no more samples. An empty
                            // buffer flagged end-of-stream tells the decoder to drain.
                            if (size < 0) {
                                decoder.queueInputBuffer(
                                    inIdx, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                                )
                                sawInputEos = true
                            } else {
                                decoder.queueInputBuffer(
                                    inIdx, 0, size, extractor.sampleTime, 0,
                                )
                                // Advancing happens after queueing because sampleTime refers to
                                // the sample just read.
                                extractor.advance()
                            }
                        }
                    }

                    val outIdx = decoder.dequeueOutputBuffer(bufferInfo, timeoutUs)
                    when {
                        // The decoder reports the actual PCM layout here,
                        // so the encoder is reopened to match it.
                        outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val outFormat = decoder.outputFormat
                            val rate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            // The previous handle is flushed into the file and closed before
                            // reopening, so a second format change neither loses its buffered
                            // frames nor leaks an encoder.
                            if (lame != 0L) {
                                val flushed = LameBridge.flush(lame, mp3)
                                if (flushed > 0) out.write(mp3, 0, flushed)
                                LameBridge.close(lame)
                            }
                            lame = LameBridge.open(rate, channels, kbps)
                            if (lame == 0L) throw Failed("The MP3 encoder could not start.")
                        }

                        outIdx >= 0 -> {
                            val buf = decoder.getOutputBuffer(outIdx)
                            if (buf != null && bufferInfo.size > 0) {
                                // Some decoders emit PCM before any format change, and the encoder
                                // must exist before the first encode.
                                if (lame == 0L) {
                                    // No format change reported yet: fall
                                    // back to the track format.
                                    val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                                    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                                    lame = LameBridge.open(rate, channels, kbps)
                                    if (lame == 0L) throw Failed("The MP3 encoder could not start.")
                                }
                                buf.position(bufferInfo.offset)
                                buf.limit(bufferInfo.offset + bufferInfo.size)

                                // The decoder output is treated as 16-bit PCM, so each sample
                                // takes two bytes. The shorts are interleaved across channels, and
                                // the encoder is given frames per channel: 4096 bytes of stereo is
                                // 2048 shorts, which is 1024 frames.
                                val shorts = bufferInfo.size / 2
                                // This buffer only grows and is reused, so steady decoding
                                // allocates nothing per buffer.
                                if (pcm.size < shorts) pcm = ShortArray(shorts)
                                // Decoder output buffers hold samples in the device's native byte
                                // order.
                                buf.order(ByteOrder.nativeOrder())
                                    .asShortBuffer()
                                    .get(pcm, 0, shorts)

                                val written = LameBridge.encode(
                                    lame, pcm, shorts / channels.coerceAtLeast(1), mp3,
                                )
                                if (written < 0) throw Failed("The MP3 encoder failed ($written).")
                                if (written > 0) out.write(mp3, 0, written)

                                if (durationUs > 0) {
                                    val pct = (bufferInfo.presentationTimeUs.toFloat() /
                                        durationUs).coerceIn(0f, 1f)
                                    // Progress is reported only in steps of at least 1%: after
                                    // 0.450, a buffer at 0.453 is skipped.
                                    if (pct - lastPct >= 0.01f) {
                                        lastPct = pct
                                        onProgress(pct)
                                    }
                                }
                            }
                            // Every dequeued buffer is released, including empty ones. Otherwise
                            // the decoder runs out of output buffers and stalls.
                            decoder.releaseOutputBuffer(outIdx, false)
                            // The end-of-stream buffer often has size 0, so this check sits
                            // outside the size test.
                            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                sawOutputEos = true
                            }
                        }
                    }
                }

                // Write out whatever the encoder still holds.
                if (lame != 0L) {
                    // If no PCM ever arrived, no encoder was opened and the output stays empty.
                    val flushed = LameBridge.flush(lame, mp3)
                    if (flushed > 0) out.write(mp3, 0, flushed)
                }
            }
            onProgress(1f)
        } catch (c: Downloader.Cancelled) {
            throw c
        } catch (f: Failed) {
            throw f
        } catch (t: Exception) {
            Log.e("NordaVia", "mp3 transcode failed: ${t.javaClass.simpleName}: ${t.message}", t)
            throw Failed("The audio could not be converted to MP3.", t)
        } finally {
            // Native resources are released on every path.
            if (lame != 0L) LameBridge.close(lame)
            // Each release runs under its own runCatching, so one throwing does not skip the rest.
            // stop() can throw if the codec never started.
            codec?.let {
                runCatching { it.stop() }
                runCatching { it.release() }
            }
            runCatching { extractor.release() }
        }
    }

    /** A failure that is not user cancellation. */
    class Failed(message: String, cause: Throwable? = null) : IOException(message, cause)
}
