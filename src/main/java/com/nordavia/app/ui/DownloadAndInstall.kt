package com.nordavia.app.ui

import android.content.Context

import com.nordavia.app.data.Analytics
import com.nordavia.app.data.Release
import com.nordavia.app.data.Updates

import kotlinx.coroutines.flow.update

/** Download the update and open the installer, reporting progress and failures in [_update]. */
internal suspend fun AppViewModel.downloadAndInstall(context: Context, release: Release) {
    // Every outcome clears downloading, so the screen never stays stuck mid-download. A throwable
    // with no message falls back to fixed text.
    try {
        Updates.downloadAndInstall(context, release) { p ->
            _update.update { it.copy(progress = p) }
        }
        _update.update { it.copy(downloading = false) }   // the system installer takes over
    } catch (t: Throwable) {
        _update.update { it.copy(downloading = false, message = t.message ?: "The update failed.") }
        Analytics.track("update_failed")
    }
}
