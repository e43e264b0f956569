package com.nordavia.app.data

/** A published release of the app. */
data class Release(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val sizeBytes: Long,
    val url: String,
)
