/*
 * Lookup screen states. Every state except Idle carries the submitted url, and Failed can flag
 * that an update is needed.
 */
package com.nordavia.app.ui

import com.nordavia.app.data.VideoInfo

sealed interface Screen {
    data object Idle : Screen
    data class Loading(val url: String) : Screen
    data class Loaded(val url: String, val info: VideoInfo) : Screen
    data class Failed(val url: String, val message: String, val needsUpdate: Boolean) : Screen
}
