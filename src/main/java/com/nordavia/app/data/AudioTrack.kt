package com.nordavia.app.data

/** One audio track of a video; [token] downloads just this track. */
data class AudioTrack(
    val id: String,
    val name: String,
    val isDefault: Boolean,
    val isOriginal: Boolean,
    val sizeMb: Double,
    val token: String,
)
