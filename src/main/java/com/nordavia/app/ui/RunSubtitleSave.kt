package com.nordavia.app.ui

import android.content.Context

import com.nordavia.app.data.Analytics
import com.nordavia.app.data.Subtitle
import com.nordavia.app.download.Subtitles

import kotlinx.coroutines.flow.update

/** Save a subtitle's text in [format] and record the saved path or the failure for the sheet. */
internal suspend fun AppViewModel.runSubtitleSave(
    context: Context, subtitle: Subtitle, format: Subtitles.Format,
) {
    // Both outcomes clear busy and the chosen row, so the sheet never stays busy. Only success sets
    // saved and records the language, format and auto flag.
    runCatching { Subtitles.save(context, subtitle, format) }
        .onSuccess { path ->
            _subs.update { it.copy(busy = false, chosenCode = null, saved = path) }
            Analytics.track("subtitle_saved", mapOf(
                "lang" to subtitle.code, "format" to format.ext, "auto" to subtitle.isAuto.toString(),
            ))
        }
        .onFailure { e -> _subs.update { it.copy(busy = false, chosenCode = null, error = e.message ?: "Could not save that.") } }
}
