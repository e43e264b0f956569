package com.nordavia.app.data

/** One selectable audio bitrate with its size and download token. */
data class AudioFile(
    val bitrate: Int,
    val sizeMb: Double,
    val filename: String,
    val token: String,
)
