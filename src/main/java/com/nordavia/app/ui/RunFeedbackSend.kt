package com.nordavia.app.ui

import android.content.Context
import android.net.Uri

import com.nordavia.app.data.Analytics
import com.nordavia.app.data.Feedback

import kotlinx.coroutines.flow.update

/** Send feedback with an optional screenshot and record the outcome. */
internal suspend fun AppViewModel.runFeedbackSend(
    message: String,
    email: String,
    context: Context,
    screenshot: Uri?,
) {
    // Both outcomes clear busy, and only success sets sent. A null error message falls back to
    // fixed text.
    runCatching { Feedback.send(message, email, context, screenshot) }
        .onSuccess {
            _feedback.update { it.copy(busy = false, sent = true) }
            // Records only whether a screenshot was attached, not its URI.
            Analytics.track("feedback_sent", mapOf("screenshot" to (screenshot != null).toString()))
        }
        .onFailure { e ->
            _feedback.update { it.copy(busy = false, error = e.message ?: "Could not send that.") }
        }
}
