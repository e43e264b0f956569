package com.nordavia.app.ui

/** UI state for the feedback sheet. */
data class FeedbackState(
    val sheet: Boolean = false,
    val busy: Boolean = false,
    val sent: Boolean = false,
    val error: String? = null,
)
