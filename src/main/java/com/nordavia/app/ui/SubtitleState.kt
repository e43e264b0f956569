package com.nordavia.app.ui

/** UI state for the subtitle sheet. */
data class SubtitleState(
    val sheet: Boolean = false,
    val busy: Boolean = false,
    val saved: String? = null,
    val error: String? = null,
    /** The code of the track being fetched, whose row shows a spinner. */
    val chosenCode: String? = null,
)
