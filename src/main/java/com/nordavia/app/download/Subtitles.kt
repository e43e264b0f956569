package com.nordavia.app.download

import android.content.Context
import com.nordavia.app.data.Api
import com.nordavia.app.data.Subtitle
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves a subtitle track to the public Downloads folder.
 *
 * The bytes are fetched through the backend's `/api/subtitle`, which returns the track in the
 * requested format.
 *
 * Writing reuses [Store]: the file is created, written through its descriptor, published, and
 * deleted outright if the write fails.
 */
object Subtitles {

    /**
     * ext is both the fmt value sent to the backend and the saved file's extension. mime is the
     * type Store registers the file under.
     */
    enum class Format(val ext: String, val mime: String, val label: String) {
        SRT("srt", "application/x-subrip", "SRT"),
        VTT("vtt", "text/vtt", "VTT"),
        TXT("txt", "text/plain", "Plain text"),
    }

    /** A subtitle track could not be saved. Carries something worth showing the user. */
    class Failed(message: String, cause: Throwable? = null) : IOException(message, cause)

    /**
     * Fetch [sub] in [format] and write it into the public Downloads directory.
     * Returns the name it was saved under, which may have been de-collided.
     */
    suspend fun save(context: Context, sub: Subtitle, format: Format): String =
        withContext(Dispatchers.IO) {
            val url = "${Api.apiBase}/subtitle?token=" + sub.token + "&fmt=" + format.ext

            // use closes the response whether the body is read or an exception is thrown.
            val body = Api.media.newCall(Api.request(url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // A non-blank error body from the server becomes the user-facing message.
                    // Otherwise the HTTP status code is shown.
                    val detail = resp.body?.string()?.trim().orEmpty()
                    throw Failed(detail.ifBlank { "The subtitles could not be fetched (${resp.code})." })
                }
                resp.body?.bytes() ?: throw Failed("The subtitles came back empty.")
            }

            // Don't claim Downloads space for an empty body.
            if (body.isEmpty()) throw Failed("The subtitles came back empty.")

            val name = nameFor(sub, format)
            val target = Store.create(context, name, format.mime)

            try {
                FileOutputStream(target.descriptor.fileDescriptor).use { it.write(body) }
                // Publish sits inside the try, so a failure to un-pend also discards the file.
                Store.publish(context, target)
            } catch (e: Exception) {
                // No trace of the attempt may survive it: a half-written file in Downloads looks
                // exactly like one that finished.
                Store.discard(context, target)
                throw Failed("The subtitles could not be saved.", e)
            }

            // Returns the name Store actually used, which pre-29 may carry a " (n)" suffix.
            target.displayName.ifBlank { name }
        }

    /** What the file is called: "<video>.<lang>.<ext>". */
    private fun nameFor(sub: Subtitle, format: Format): String {
        // Filename "Some Movie.mp4" with code "en" and SRT gives "Some Movie.en.srt". A filename
        // with no dot is kept whole. A filename that is only an extension, like ".mp4", falls back
        // to "subtitles".
        val base = sub.filename.substringBeforeLast('.', sub.filename).ifBlank { "subtitles" }
        return "$base.${sub.code}.${format.ext}"
    }
}
