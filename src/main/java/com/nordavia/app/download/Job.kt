/*
 * Immutable snapshot of one download's state. active is true for the five unfinished phases, and
 * pct turns phase and counts into a single 0 to 100 figure.
 */
package com.nordavia.app.download

data class Job(
    val id: Long,
    val title: String,
    val filename: String,
    val label: String,
    val phase: Phase = Phase.Queued,
    val bytes: Long = 0,
    val total: Long = 0,
    val fraction: Float = 0f,
    val error: String? = null,
    val waitSeconds: Int = 0,
    val outputUri: String? = null,
) {
    val active: Boolean
        get() = phase == Phase.Queued || phase == Phase.Waiting
                || phase == Phase.Downloading || phase == Phase.Muxing || phase == Phase.Converting

    /** 0..100 overall progress: download fills 0–90%, mux or MP3 conversion fills 90–100%. */
    val pct: Int
        get() = when (phase) {
            Phase.Done -> 100
            // fraction is 0..1: 0.5 gives 95.
            Phase.Muxing, Phase.Converting -> 90 + (fraction * 10).toInt().coerceIn(0, 10)
            // For example, 50 of 200 bytes gives 22, and a total of 0 or -1 gives 0.
            Phase.Downloading -> if (total > 0) (bytes * 90 / total).toInt().coerceIn(0, 90) else 0
            else -> 0
        }
}
