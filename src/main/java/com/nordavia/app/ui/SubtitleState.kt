package com.nordavia.app.ui

/** UI state for the subtitle sheet. */
data class SubtitleState(
    val open: Boolean = false,
    val busy: Boolean = false,
    val saved: String? = null,
    val error: String? = null,
)
