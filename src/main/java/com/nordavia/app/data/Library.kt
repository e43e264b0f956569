package com.nordavia.app.data

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray

/**
 * The history list — everything NordaVia has saved, newest first.
 *
 * Entries are kept even after a file is deleted or moved ([stillThere] just reports the
 * truth), so the record isn't silently lost.
 * Stored as a small JSON file in app storage — the list is metadata, not the videos.
 */
object Library {

    private const val MAX = 300  // cap on the number of stored entries

    private val _items = MutableStateFlow<List<Saved>>(emptyList())
    val items: StateFlow<List<Saved>> = _items

    private fun file(context: Context) = File(context.filesDir, "library.json")

    fun load(context: Context) {
        val f = file(context)
        // No file yet leaves the list as it is, which is empty on first launch.
        if (!f.exists()) return
        _items.value = runCatching {
            // Array elements that aren't JSON objects are skipped, so one bad element doesn't drop
            // the rest.
            val arr = JSONArray(f.readText())
            (0 until arr.length()).mapNotNull { Saved.from(arr.optJSONObject(it) ?: return@mapNotNull null) }
        }.getOrElse {
            // A corrupt file should never crash launch — start empty and move on.
            Log.w("NordaVia", "library unreadable, starting empty", it)
            emptyList()
        }
    }

    fun add(context: Context, entry: Saved) {
        // De-dupe by the phone URI: re-adding a file that's already here bumps it to the top
        // instead of adding a second copy.
        val without = _items.value.filterNot { it.uri == entry.uri && entry.uri != null }
        // Newest goes first, so the cap drops the oldest: with 300 stored, adding one discards the
        // last.
        _items.value = (listOf(entry) + without).take(MAX)
        persist(context)
    }

    fun remove(context: Context, entry: Saved) {
        _items.value = _items.value.filterNot { it.id == entry.id }
        persist(context)
    }

    fun clear(context: Context) {
        _items.value = emptyList()
        persist(context)
    }

    /** Whether the entry's file can still be opened on the phone. */
    fun stillThere(context: Context, entry: Saved): Boolean {
        val u = entry.uri ?: return false
        return runCatching {
            // A null descriptor or any thrown error counts as gone; use closes the descriptor
            // straight away.
            context.contentResolver.openFileDescriptor(Uri.parse(u), "r")?.use { true } ?: false
        }.getOrDefault(false)
    }

    private fun persist(context: Context) {
        val arr = JSONArray()
        _items.value.forEach { arr.put(it.toJson()) }
        // Write to a temp file first, then move it over the real one.
        runCatching {
            // A crash mid-write then leaves the previous library.json whole instead of half
            // written.
            val tmp = File(context.filesDir, "library.json.tmp")
            tmp.writeText(arr.toString())
            tmp.renameTo(file(context))
        }.onFailure { Log.w("NordaVia", "library save failed", it) }
    }
}
