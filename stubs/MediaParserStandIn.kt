// Stands in for the phone's media parser and Opus encoder. Robolectric (the host here) has a
// MediaExtractor that finds only tracks registered with it, and codecs and muxers that pass bytes
// through; this one gives each work file of DownloadService the track its name says it holds, made of
// the file's own bytes.
package stubs

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Register with `@Config(shadows = [MediaParserStandIn::class])`. */
@Implements(MediaExtractor::class)
class MediaParserStandIn : ShadowMediaExtractor() {

    @Implementation
    override fun setDataSource(path: String) {
        val file = File(path)
        if (file.isFile && seen.add("$path ${file.length()} ${file.lastModified()}")) {
            val bytes = file.readBytes()
            // v.mp4 is the video (WebM when it starts with the EBML magic), every other work file audio.
            val webm = bytes.size >= 4 && bytes[0] == 0x1A.toByte() && bytes[1] == 0x45.toByte() && bytes[2] == 0xDF.toByte() && bytes[3] == 0xA3.toByte()
            val format = when (file.name) {
                "v.mp4" -> MediaFormat.createVideoFormat(if (webm) MediaFormat.MIMETYPE_VIDEO_VP9 else MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720)
                "audio.ogg" -> MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48000, 2)
                else -> MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
            }
            addTrack(DataSource.toDataSource(path), format, bytes)
        }
        super.setDataSource(path)
    }

    companion object {
        private val seen = java.util.Collections.synchronizedSet(HashSet<String>())

        @Resetter @JvmStatic fun forget() = seen.clear()

        /**
         * A phone's Opus encoder takes a whole frame (its KEY_MAX_INPUT_SIZE) in one input buffer,
         * where the host's codecs offer 512 bytes; this one passes frame-sized buffers through.
         */
        @JvmStatic fun install() = ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_AUDIO_OPUS,
            ShadowMediaCodec.CodecConfig(16 * 1024, 16 * 1024) { input, output -> output.put(input) },
        )
    }
}
