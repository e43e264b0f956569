/*
 * Turns a JSON object describing one downloadable post into an immutable VideoInfo holding its
 * video resolutions, audio tracks, single audio-only file, subtitles and images. The companion
 * parse walks each optional array in turn and drops any entry that is not an object or lacks a
 * non-blank download_token. It fills missing text fields with fallbacks, then sorts resolutions
 * and subtitles before building the result.
 */
package com.nordavia.app.data

import org.json.JSONObject

data class VideoInfo(
    val title: String,
    val thumbnail: String?,
    val platform: String,
    val durationSec: Int,
    /** Resolusi video (progressive & merge) */
    val resolutions: List<Resolution>,
    /** Track audio (kalau ada). */
    val audioTracks: List<AudioTrack>,
    /** Audio-only, null jika tidak ada atau tidak punya download token. */
    val audioOnly: AudioFile?,
    /** Subtitle file terpisah. */
    val subtitles: List<Subtitle>,
    /** True kalau video punya audio. */
    val hasAudio: Boolean,
    /** Background photos dari post gambar. */
    val images: List<PostImage> = emptyList(),
) {
    companion object {
        /**
         * Missing keys never throw, because the opt calls give empty strings, 0, false or the
         * stated default. So a bare {} yields a VideoInfo titled "Video" on platform "youtube",
         * with empty lists, no audio-only file and hasAudio false.
         */
        fun parse(o: JSONObject): VideoInfo {
            val resolutions = mutableListOf<Resolution>()
            o.optJSONArray("resolutions")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val token = item.optString("download_token").orEmpty()
                    // Entries without a token are skipped in every list, so each kept item carries
                    // a download token.
                    if (token.isBlank()) continue
                    // A height of 720 with no quality_label gives the label "720p", and a missing
                    // endpoint becomes "stream".
                    resolutions += Resolution(
                        height = item.optInt("height"),
                        label = item.optString("quality_label").ifBlank { "${item.optInt("height")}p" },
                        sizeMb = item.optDouble("size_mb", 0.0),
                        isProgressive = item.optBoolean("is_progressive", false),
                        token = token,
                        endpoint = item.optString("endpoint").ifBlank { "stream" },
                    )
                }
            }

            val audioTracks = mutableListOf<AudioTrack>()
            o.optJSONArray("audio_tracks")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val token = item.optString("download_token").orEmpty()
                    if (token.isBlank()) continue
                    audioTracks += AudioTrack(
                        id = item.optString("id"),
                        name = item.optString("display_name").ifBlank { item.optString("id") },
                        isDefault = item.optBoolean("is_default", false),
                        isOriginal = item.optBoolean("is_original", false),
                        sizeMb = item.optDouble("size_mb", 0.0),
                        token = token,
                    )
                }
            }

            // Only the first element of audio_only is read; if that element is missing or its
            // token is blank, audioOnly stays null.
            val audioOnly = o.optJSONArray("audio_only")?.let { arr ->
                arr.optJSONObject(0)?.let { item ->
                    val tok = item.optString("download_token").orEmpty()
                    if (tok.isBlank()) null
                    else AudioFile(
                        bitrate = item.optInt("bitrate"),
                        sizeMb = item.optDouble("size_mb", 0.0),
                        filename = item.optString("filename"),
                        token = tok,
                    )
                }
            }

            val subtitles = mutableListOf<Subtitle>()
            o.optJSONArray("subtitles")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val token = item.optString("download_token").orEmpty()
                    if (token.isBlank()) continue
                    subtitles += Subtitle(
                        code = item.optString("code"),
                        name = item.optString("name").ifBlank { item.optString("code") },
                        isAuto = item.optBoolean("is_auto", false),
                        filename = item.optString("filename"),
                        token = token,
                    )
                }
            }

            // Background photos
            val photos = mutableListOf<PostImage>()
            o.optJSONArray("images")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val token = item.optString("download_token").orEmpty()
                    if (token.isBlank()) continue
                    // Both fallbacks use the array position, not a count of kept items. If the
                    // third entry has no index or filename, it becomes index 3 and "photo_3.jpg",
                    // even when an earlier entry was skipped.
                    photos += PostImage(
                        index = item.optInt("index", i + 1),
                        preview = item.optString("preview"),
                        filename = item.optString("filename").ifBlank { "photo_${i + 1}.jpg" },
                        token = token,
                    )
                }
            }

            // Resolutions are ordered tallest first. Subtitles put manual ones (isAuto false)
            // before automatic ones, with each group sorted by name. An explicit has_audio wins;
            // otherwise audio is assumed when an audio-only file or any audio track exists, or
            // when any resolution is progressive or uses the "merge" endpoint.
            return VideoInfo(
                title = o.optString("title").ifBlank { "Video" },
                thumbnail = o.optString("thumbnail").takeIf { it.isNotBlank() },
                platform = o.optString("platform").ifBlank { "youtube" },
                durationSec = o.optInt("duration_sec"),
                resolutions = resolutions.sortedByDescending { it.height },
                audioTracks = audioTracks,
                audioOnly = audioOnly,
                subtitles = subtitles.sortedWith(compareBy({ it.isAuto }, { it.name })),
                hasAudio = o.optBoolean(
                    "has_audio",
                    (audioOnly != null || audioTracks.isNotEmpty() ||
                        resolutions.any { it.isProgressive || it.endpoint == "merge" }),
                ),
                images = photos,
            )
        }
    }
}
