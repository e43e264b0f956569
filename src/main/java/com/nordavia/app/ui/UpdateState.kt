package com.nordavia.app.ui

import com.nordavia.app.data.Release

/** UI state for the in-app update banner. */
data class UpdateState(
    val release: Release? = null,
    val dismissed: Boolean = false,
    val needsPermission: Boolean = false,
    val downloading: Boolean = false,
    val progress: Float = 0f,
    val message: String? = null,
)
