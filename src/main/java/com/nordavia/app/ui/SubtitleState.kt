package com.nordavia.app.ui

/** UI state for the subtitle sheet. */
data class SubtitleState(
    val sheet: Boolean = false,
    val busy: Boolean = false,
    val saved: String? = null,
    val error: String? = null,
    /** The code of the track being fetched, whose row shows a spinner. */
    val chosenCode: String? = null,
    /** Whether that track is the auto one, as a manual and an auto track may share a code. */
    val chosenAuto: Boolean = false,
)
