package com.nordavia.app.download

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Where a download lives while it's arriving and after it lands.
 *
 *  - **API 29+.** The file is a MediaStore entry in Downloads, reached through a `content://` Uri
 *    and kept pending (invisible to other apps) until [publish] clears `IS_PENDING`.
 *  - **Before 29.** The file is a real file in the public Downloads directory.
 *
 * Either way the caller writes through the [Target]'s descriptor, and name sanitising,
 * collision-proofing, un-pending and cleaning up a failed write are done here.
 */
object Store {

    /** A place to write yielded from [create], plus enough to read/clean it back up afterwards. */
    class Target(
        /** Set on API 29+; the thing to open for viewing once the write is published. */
        val uri: Uri?,
        /** Set pre-29; the file to open for viewing. */
        val file: File?,
        /** The handle to write through. */
        val descriptor: ParcelFileDescriptor,
        /** What the file is actually called — sanitised and, pre-29, de-collided. */
        val displayName: String,
    )

    /**
     * Claim a new file in the public Downloads directory named (roughly) [name].
     *
     * The name is sanitised here; pre-29 an existing file is not overwritten — a second
     * "Some Movie.mp4" comes back as "Some Movie (1).mp4". [mime] is the type the file is
     * registered under.
     */
    fun create(context: Context, name: String, mime: String): Target {
        // Sanitised once here so both storage paths receive the same name.
        val safe = sanitize(name)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            newMediaStoreFile(context, safe, mime)
        } else {
            newLegacyFile(safe)
        }
    }

    /**
     * Once the write has been [publish]ed, something the system can open in a player or gallery.
     * A `file://` Uri is not an acceptable way to get one on API 24+, which is what [FileProvider]
     * exists to work around.
     */
    fun viewableUri(context: Context, target: Target): Uri? =
        target.uri ?: target.file?.let {
            // The authority must match the one the FileProvider is registered under, or
            // getUriForFile throws.
            FileProvider.getUriForFile(context, context.packageName + ".files", it)
        }

    /**
     * The write is complete: make the file visible.
     *
     * For a MediaStore entry this is what takes it out of "pending"; until it runs, other apps
     * cannot see the file.
     */
    fun publish(context: Context, target: Target) {
        // Drop the write handle before un-pending the entry.
        runCatching { target.descriptor.close() }

        // Pre-29 targets have no Uri and nothing pending, so there is nothing to update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && target.uri != null) {
            val values = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
            context.contentResolver.update(target.uri, values, null, null)
        }
    }

    /**
     * The write failed or was cancelled: leave nothing behind.
     *
     * A half-written file in the user's Downloads folder looks exactly like a finished one, so no
     * trace of a failed transfer may survive it.
     */
    fun discard(context: Context, target: Target) {
        runCatching { target.descriptor.close() }

        // On API 29+ deleting the row removes the pending file along with it.
        if (target.uri != null) {
            // Delete the MediaStore row as well.
            runCatching { context.contentResolver.delete(target.uri, null, null) }
        }
        // Pre-29 targets carry only the file, which is deleted directly.
        target.file?.let { runCatching { it.delete() } }
    }

    private fun newMediaStoreFile(context: Context, name: String, mime: String): Target {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            // RELATIVE_PATH places the entry under the public Downloads folder.
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // Invisible until published. Removed by [publish].
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val resolver = context.contentResolver

        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Could not create a file in Downloads.")
        val pfd = resolver.openFileDescriptor(uri, "rw")
            ?: throw IOException("Could not open the file for writing.")

        return Target(uri = uri, file = null, descriptor = pfd, displayName = name)
    }

    private fun newLegacyFile(name: String): Target {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!dir.exists()) dir.mkdirs()

        // Walk "name", "name (1)", "name (2)"… until one does not exist yet.
        var candidate = File(dir, name)
        var n = 1
        // Base and extension always come from the original name, so numbers never stack. "Some
        // Movie.mp4" tries "Some Movie (1).mp4", then "Some Movie (2).mp4". A name with no dot,
        // such as "clip", becomes "clip (1)".
        while (candidate.exists()) {
            val base = name.substringBeforeLast('.', name)
            val ext = name.substringAfterLast('.', "")
            val numbered = if (ext.isEmpty()) "$base ($n)" else "$base ($n).$ext"
            candidate = File(dir, numbered)
            n++
        }

        // A failure to create or open the file here is reported to the user as a missing Downloads
        // permission. The original exception is kept as the cause.
        val pfd = try {
            ParcelFileDescriptor.open(
                candidate,
                ParcelFileDescriptor.MODE_CREATE or
                    ParcelFileDescriptor.MODE_READ_WRITE,
            )
        } catch (e: FileNotFoundException) {
            throw IOException(
                "NordaVia needs permission to save files to your Downloads folder.",
                e,
            )
        }
        // candidate.name carries any number added by the loop above.
        return Target(uri = null, file = candidate, descriptor = pfd, displayName = candidate.name)
    }

    private fun sanitize(name: String): String {
        // Path separators and characters reserved on common file systems become "_", so
        // "a/b:c.mp4" becomes "a_b_c.mp4". The result is capped at 120 characters.
        val cleaned = name.replace(Regex("[/\\\\:*?\"<>|]"), "_").take(120)
        // An empty or all-blank name falls back to "video.mp4".
        return cleaned.ifBlank { "video.mp4" }
    }
}
