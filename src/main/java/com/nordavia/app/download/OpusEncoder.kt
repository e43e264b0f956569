/*
 * Transcodes the first audio track of a file into Opus in an Ogg container using MediaExtractor, a
 * MediaCodec decoder, a MediaCodec Opus encoder and MediaMuxer. transcode runs one polling loop in
 * which extractor samples feed the decoder. Each decoded PCM buffer goes through Resampler, which
 * mixes it down to the output channel count and interpolates it linearly to 48 kHz, and then into
 * FramePump, which hands the encoder whole 960-frame buffers. Encoded packets reach the muxer only
 * after the encoder reports its output format. End of stream follows the same path: extractor end,
 * then decoder end, then finish on the pump, then the encoder end flag, which stops the loop.
 */
package com.nordavia.app.download

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Converts audio to Opus in an Ogg container on API 29+, where the platform Opus
 * encoder exists: decode, resample to 48 kHz (Opus runs there regardless), encode.
 *
 * The output is mono or stereo; a source with more channels (5.1, say) is mixed down to stereo.
 */
object OpusEncoder {
    /**
     * Q is API 29, so supported() is false on anything older and transcode refuses to start there.
     */
    const val MIN_API = Build.VERSION_CODES.Q

    // 20 ms frames at 48 kHz.
    private const val FRAME_SAMPLES = 960
    private const val RATE = 48000
    private const val BITRATE = 128_000

    fun supported(): Boolean = Build.VERSION.SDK_INT >= MIN_API

    class Failed(message: String, cause: Throwable? = null) : IOException(message, cause)

    /**
     * Transcode [input] to Opus in an Ogg container at [output].
     */
    fun transcode(
        input: File,
        output: File,
        cancelled: () -> Boolean = { false },
        onProgress: (Float) -> Unit = {},
    ) {
        // This check runs before anything is allocated, so the finally block has nothing to
        // release in this case.
        if (!supported()) throw Failed("This phone is too old to convert the audio.")
        val ex = MediaExtractor()
        var dec: MediaCodec? = null
        var enc: MediaCodec? = null
        var mux: MediaMuxer? = null
        var muxStarted = false
        try {
            ex.setDataSource(input.absolutePath)
            val track = (0 until ex.trackCount).firstOrNull {
                ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw Failed("The file has no audio track.")
            ex.selectTrack(track)
            val fmt = ex.getTrackFormat(track)
            // A missing duration leaves this at 0, which turns off the per-packet progress
            // reports; only the final onProgress(1f) is still sent.
            val durUs = if (fmt.containsKey(MediaFormat.KEY_DURATION)) fmt.getLong(MediaFormat.KEY_DURATION) else 0L
            val srcChannels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // A 5.1 source (6 channels) gives 2 and mono stays 1, so the encoder only ever sees
            // one or two channels.
            val channels = srcChannels.coerceIn(1, 2)
            val mime = fmt.getString(MediaFormat.KEY_MIME) ?: ""

            dec = MediaCodec.createDecoderByType(mime)
            dec.configure(fmt, null, null, 0); dec.start()
            val encFmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, RATE, channels).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, BITRATE)
                // One stereo frame needs 960 × 2 × 2 = 3840 bytes, so this asks for four times the
                // size FramePump ever queues.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME_SAMPLES * channels * 8)
            }
            enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
            enc.configure(encFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); enc.start()
            // The muxer track is added only on the encoder's format-changed signal.
            mux = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG)

            val framer = FramePump(enc, channels)
            val res = Resampler(channels, srcChannels)
            val dBuf = MediaCodec.BufferInfo()
            val eBuf = MediaCodec.BufferInfo()
            var muxTrack = -1
            var srcRate = 0
            var inputDone = false
            var decDone = false
            var encDone = false
            var lastProgress = 0f

            // Each pass does at most one decoder input, one decoder output, one pump and one
            // encoder output, with 10 ms waits. The loop ends only when the encoder itself returns
            // a buffer flagged end of stream.
            while (!encDone) {
                if (cancelled()) throw Downloader.Cancelled()

                if (!inputDone) {
                    val i = dec.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val buf = dec.getInputBuffer(i)
                        // A null input buffer is treated like the end of the extractor data
                        // (readSampleData returns -1), so the decoder gets its end flag either
                        // way.
                        val n = if (buf == null) -1 else ex.readSampleData(buf, 0)
                        if (n < 0) {
                            dec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true
                        } else {
                            dec.queueInputBuffer(i, 0, n, ex.sampleTime, 0); ex.advance()
                        }
                    }
                }
                if (!decDone) {
                    val o = dec.dequeueOutputBuffer(dBuf, 10_000)
                    when {
                        o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> dec.outputFormat.let {
                            srcRate = it.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            // The decoded layout, which a decoder may already have mixed down.
                            res.srcChannels = it.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        }
                        o >= 0 -> {
                            val out = dec.getOutputBuffer(o)
                            val eos = (dBuf.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                            if (out != null && dBuf.size > 0) {
                                // If decoded data arrives before any format-changed signal, the
                                // container's rate from the track format is used instead.
                                if (srcRate <= 0) srcRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                                // Position and limit frame only the valid bytes, so to48k reads
                                // exactly dBuf.size bytes.
                                out.position(dBuf.offset); out.limit(dBuf.offset + dBuf.size)
                                framer.add(res.to48k(out, srcRate))
                            }
                            dec.releaseOutputBuffer(o, false)
                            // finish only marks the end. The padded last frame and the encoder end
                            // flag are queued by later pump calls.
                            if (eos) { decDone = true; framer.finish() }
                        }
                    }
                }
                // Runs on every pass, even when nothing new was decoded, so buffers the encoder
                // refused earlier are retried.
                framer.pump()

                when (val o = enc.dequeueOutputBuffer(eBuf, 10_000)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        if (!muxStarted) { muxTrack = mux.addTrack(enc.outputFormat); mux.start(); muxStarted = true }
                    }
                    else -> if (o >= 0) {
                        val out = enc.getOutputBuffer(o)
                        val isCsd = (eBuf.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                        // Codec-config buffers are skipped. Packets that arrive before the muxer
                        // has started are released without being written.
                        if (out != null && eBuf.size > 0 && !isCsd && muxStarted) {
                            mux.writeSampleData(muxTrack, out, eBuf)
                            if (durUs > 0) {
                                val p = (eBuf.presentationTimeUs.toFloat() / durUs).coerceIn(0f, 1f)
                                // Reports come only when progress grows by at least one percent.
                                // For a 200 s file that is about every 2 s of encoded audio.
                                if (p - lastProgress >= 0.01f) { onProgress(p); lastProgress = p }
                            }
                        }
                        enc.releaseOutputBuffer(o, false)
                        if ((eBuf.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) encDone = true
                    }
                }
            }
            onProgress(1f)
        } catch (c: Downloader.Cancelled) {
            // Cancellation and Failed pass through as they are; every other exception is logged
            // and wrapped in Failed with a user-facing message.
            throw c
        } catch (e: Failed) {
            throw e
        } catch (e: Exception) {
            Log.e("NordaVia", "opus transcode failed: ${e.javaClass.simpleName}: ${e.message}", e)
            throw Failed("The audio could not be converted.", e)
        } finally {
            // Each close step is wrapped on its own, so one failing stop or release does not skip
            // the rest. stop is called only on a muxer that was started, since MediaMuxer.stop
            // throws otherwise.
            if (muxStarted) runCatching { mux?.stop() }
            runCatching { mux?.release() }
            runCatching { dec?.stop() }
            runCatching { dec?.release() }
            runCatching { enc?.stop() }
            runCatching { enc?.release() }
            runCatching { ex.release() }
        }
    }

    // Linear resampler with a carried tail so samples survive across decoder buffers.
    // `pos` is the source position for the next output sample within the next buffer.
    private class Resampler(private val channels: Int, var srcChannels: Int) {
        private var pos = 0.0
        /**
         * Holds the last frame of the previous buffer. It is read instead of the input when the
         * interpolation index is negative.
         */
        private val tail = ShortArray(channels)
        private var hasTail = false

        fun to48k(src: ByteBuffer, srcRate: Int): ShortArray {
            // The decoder output is read as native-order 16-bit samples.
            val decoded = ShortArray(src.remaining() / 2)
            src.order(ByteOrder.nativeOrder()).asShortBuffer().get(decoded)
            val input = downmix(decoded)
            // At 48 kHz the input is returned as is, and pos and tail are left untouched.
            if (srcRate == RATE) return input

            val step = srcRate.toDouble() / RATE
            val inFrames = input.size / channels
            // An empty buffer returns nothing and keeps pos and the tail for the next call.
            if (inFrames == 0) return ShortArray(0)
            // This sizes the output with slack. At 44.1 kHz the step is 0.91875, and 1024 input
            // frames from pos 0 give (1024 / 0.91875).toInt() + 2 = 1116 slots. The loop fills
            // 1115 of them, and the result is trimmed by copyOf.
            val outFrames = ((inFrames - pos) / step).toInt() + 2
            val out = ShortArray(outFrames * channels)
            var o = 0
            while (pos < inFrames && o + channels <= out.size) {
                val i0 = pos.toInt()
                val frac = pos - i0
                for (c in 0 until channels) {
                    val a = if (i0 < 0) tail[c].toDouble() else input[i0 * channels + c].toDouble()
                    val b = if (i0 + 1 < inFrames) input[(i0 + 1) * channels + c].toDouble() else a
                    out[o++] = (a + (b - a) * frac).toInt().coerceIn(-32768, 32767).toShort()
                }
                pos += step
            }
            // This rebases pos onto the next buffer. After the 1115 steps above, pos is
            // 1024.40625, so the next buffer starts at 0.40625.
            pos -= inFrames
            for (c in 0 until channels) tail[c] = input[(inFrames - 1) * channels + c]
            hasTail = true
            return if (o == out.size) out else out.copyOf(o)
        }

        // More source channels than output ones go down to stereo: each front channel keeps its
        // side, every further channel goes to both sides at half weight, and the sum is scaled back
        // into range. For 5.1 the scale is 1 / 3.
        private fun downmix(pcm: ShortArray): ShortArray {
            if (srcChannels <= channels) return pcm
            val gain = 1.0 + 0.5 * (srcChannels - 2)
            // The output always holds two shorts per source frame. For 5.1 and i = 3, f = 6, so
            // the sum is pcm[7] plus half of each of pcm[8] through pcm[11], divided by 3.
            return ShortArray(pcm.size / srcChannels * 2) { i ->
                val f = i / 2 * srcChannels
                var sum = pcm[f + i % 2].toDouble()
                for (c in 2 until srcChannels) sum += 0.5 * pcm[f + c]
                (sum / gain).toInt().toShort()
            }
        }
    }

    // Feeds the encoder whole 960-frame buffers; the last one is zero-padded.
    private class FramePump(private val enc: MediaCodec, private val channels: Int) {
        private val frameShorts = FRAME_SAMPLES * channels
        /**
         * The buffer starts with room for eight frames and grows in add, doubling or growing to
         * fit, whichever is larger.
         */
        private var buf = ShortArray(frameShorts * 8)
        private var filled = 0
        private var endQueued = false
        private var endRequested = false
        private var framesWritten = 0L

        val done: Boolean get() = endQueued

        fun add(pcm: ShortArray) {
            if (filled + pcm.size > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, filled + pcm.size))
            pcm.copyInto(buf, filled); filled += pcm.size
        }

        fun finish() { endRequested = true }

        fun pump() {
            while (filled >= frameShorts) {
                // A false result means the encoder had no free input buffer. The data stays in buf
                // and the next pump call tries again.
                if (!emit(buf, 0, frameShorts, eos = false)) return
                // Moves the unsent samples to the front so that buf always starts with the oldest
                // unqueued sample.
                buf.copyInto(buf, 0, frameShorts, filled)
                filled -= frameShorts
            }
            if (endRequested && !endQueued) {
                if (filled > 0) {
                    // The while loop above has left fewer than frameShorts samples, so zeros fill
                    // the rest of one frame.
                    buf.fill(0, filled, frameShorts)
                    if (!emit(buf, 0, frameShorts, eos = false)) return
                    filled = 0
                }
                // The end flag travels in its own empty buffer. endQueued is set only once that
                // buffer is accepted, so a refusal is retried on the next pump.
                if (emit(ShortArray(0), 0, 0, eos = true)) endQueued = true
            }
        }

        private fun emit(src: ShortArray, off: Int, len: Int, eos: Boolean): Boolean {
            val i = enc.dequeueInputBuffer(0)
            if (i < 0) return false
            val d = enc.getInputBuffer(i) ?: return false
            d.clear()
            if (len > 0) d.order(ByteOrder.nativeOrder()).asShortBuffer().put(src, off, len)
            // Presentation time in µs from the frames written so far.
            val pts = framesWritten * 1_000_000L / RATE
            enc.queueInputBuffer(i, 0, len * 2, pts, if (eos) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
            // Padding counts too. A stereo frame of 1920 shorts adds 960 frames, which moves the
            // next timestamp forward by 20 000 µs.
            framesWritten += len / channels
            return true
        }
    }
}
