/*
 * Turns the view model's info lookup for a target into the next screen state, written to the
 * model's _screen, and sends an analytics event. A failure also passes its message to Feedback.
 */
package com.nordavia.app.ui

import com.nordavia.app.data.Analytics
import com.nordavia.app.data.ApiException
import com.nordavia.app.data.Feedback
import com.nordavia.app.data.VideoInfo

/** Looks up the formats for a pasted target and moves the screen to the loaded or failed state. */
internal suspend fun submitTarget(target: String, model: AppViewModel) {
    val result = model.fetchVideoInfo(target)
    // On failure, the shown message falls back from the ApiException's, to the error's own, to
    // fixed text. A non-API error reports status 0 and never sets needsUpdate.
    result.fold(
        onSuccess = { info ->
            model._screen.value = Screen.Loaded(target, info)
            Analytics.track("formats_listed", mapOf("platform" to info.platform, "formats" to info.resolutions.size.toString()))
        },
        onFailure = { error ->
            val api = error as? ApiException
            model._screen.value = Screen.Failed(
                target,
                api?.message ?: error.message ?: "Something went wrong.",
                needsUpdate = api?.needsUpdate == true,
            )
            Analytics.track("formats_failed", mapOf("status" to (api?.status ?: 0).toString()))
            Feedback.remember(api?.message ?: error.message)
        },
    )
}
