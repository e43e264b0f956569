// Stands in for the phone's media parser, which Robolectric (the host here) lacks: its MediaExtractor
// finds tracks only where they were registered, and its codecs and muxers pass bytes through.
package stubs

import android.content.Context
import android.content.Intent
import android.media.MediaFormat
import com.nordavia.app.download.DownloadService
import java.io.File
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * Registers, for the download that [intent] starts, the tracks of the server's files that its
 * token names, at every path where DownloadService keeps a job's work files: the video file holds
 * a video track of the video's bytes, the audio files an audio track of the audio's bytes.
 */
object HostMedia {
    private const val JOB_IDS = 64

    fun register(context: Context, server: StubServer, intent: Intent) {
        ShadowMediaExtractor.reset()
        val files = server.filesOf(intent.getStringExtra(DownloadService.EXTRA_VIDEO_TOKEN).orEmpty()) ?: return
        val video = files.first()
        val audio = files.getOrNull(1) ?: video
        val videoMime = if (video.extension == "webm") MediaFormat.MIMETYPE_VIDEO_VP9 else MediaFormat.MIMETYPE_VIDEO_AVC
        for (id in 1..JOB_IDS) {
            val work = File(context.cacheDir, "dl-$id")
            add(File(work, "v.mp4"), MediaFormat.createVideoFormat(videoMime, 1280, 720), video)
            add(File(work, "a.m4a"), audioFormat(MediaFormat.MIMETYPE_AUDIO_AAC), audio)
            add(File(work, "audio.src"), audioFormat(MediaFormat.MIMETYPE_AUDIO_AAC), audio)
            add(File(work, "audio.ogg"), audioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS), audio)
        }
    }

    private fun audioFormat(mime: String) = MediaFormat.createAudioFormat(mime, 44100, 2)

    private fun add(path: File, format: MediaFormat, source: File) =
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path.absolutePath), format, source.readBytes())
}
