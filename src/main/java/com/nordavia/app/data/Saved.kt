package com.nordavia.app.data

import org.json.JSONObject

/**
 * One item in the saved library. Stored as JSON on disk.
 *
 * [uri] is the content:// URI it was written to. It can die out from under us if the user
 * moves or deletes the file — Library.stillThere() re-checks that.
 * Blank [uri] and [thumbnail] are stored as empty strings and read back as null.
 */
data class Saved(
    val id: Long,
    val title: String,
    val filename: String,
    val label: String,
    val sizeBytes: Long,
    val savedAt: Long,
    val uri: String?,
    val thumbnail: String?,
) {
    /**
     * Null fields are written as empty strings, so every key is always present in the file.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("filename", filename)
        .put("label", label)
        .put("size", sizeBytes)
        .put("at", savedAt)
        .put("uri", uri ?: "")
        .put("thumb", thumbnail ?: "")

    companion object {
        // Missing keys read back as 0 or empty text; a blank or whitespace-only uri or thumb
        // becomes null.
        fun from(o: JSONObject) = Saved(
            id = o.optLong("id"),
            title = o.optString("title"),
            filename = o.optString("filename"),
            label = o.optString("label"),
            sizeBytes = o.optLong("size"),
            savedAt = o.optLong("at"),
            uri = o.optString("uri").ifBlank { null },
            thumbnail = o.optString("thumb").ifBlank { null },
        )
    }
}
