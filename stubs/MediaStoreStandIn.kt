// Stands in for the phone's MediaStore Downloads, whose Robolectric fake (the host here) refuses any
// video in Download/. Rows live in memory; each is a real file in the public Download folder.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Register with `Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)`. */
class MediaStoreStandIn : ContentProvider() {
    private class Row(val file: File, val mime: String, var pending: Boolean)

    private val rows = ConcurrentHashMap<Long, Row>()
    private val ids = AtomicLong(1)

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = values ?: return null
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        dir.mkdirs()
        val name = v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "file"
        // A taken name gets " (n)" before its extension, as the phone does.
        var file = File(dir, name)
        var n = 1
        while (file.exists()) file = File(dir, "${name.substringBeforeLast('.')} (${n++})" + name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" })
        file.createNewFile()
        val id = ids.getAndIncrement()
        rows[id] = Row(file, v.getAsString(MediaStore.MediaColumns.MIME_TYPE) ?: "application/octet-stream", v.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 1)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(row(uri)?.file ?: throw java.io.FileNotFoundException(uri.toString()), ParcelFileDescriptor.parseMode(mode))

    /**
     * Only IS_PENDING is applied; other columns such as DISPLAY_NAME are ignored, whereas
     * MediaStore would apply them.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val row = row(uri) ?: return 0
        values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING)?.let { row.pending = it == 1 }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val row = rows.remove(ContentUris.parseId(uri)) ?: return 0
        row.file.delete()
        return 1
    }

    override fun getType(uri: Uri): String? = row(uri)?.mime

    /**
     * Returns the row's name, size and pending flag whatever projection, selection or sort is
     * passed, and includes pending rows; the platform MediaStore honours those arguments and hides
     * other apps' pending items.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val c = MatrixCursor(arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.IS_PENDING))
        row(uri)?.let { c.addRow(arrayOf(it.file.name, it.file.length(), if (it.pending) 1 else 0)) }
        return c
    }

    private fun row(uri: Uri) = runCatching { rows[ContentUris.parseId(uri)] }.getOrNull()?.takeIf { it.file.exists() }
}
