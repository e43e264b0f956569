package com.nordavia.app.data

/** One subtitle track of a video; [token] fetches it through the server in any format. */
data class Subtitle(
    val code: String,
    val name: String,
    val isAuto: Boolean,
    val filename: String,
    val token: String,
) {
    /** A machine translation of another track, named like "German (auto-translated)". */
    val isAutoTranslated: Boolean get() = name.contains("auto-translated", ignoreCase = true)

    /** Made by a machine in any way. */
    val isAnyAuto: Boolean get() = isAuto || isAutoTranslated

    /** Subtitles for the deaf and hard of hearing. */
    val isSdh: Boolean get() = name.contains("SDH")

    /** A captions variant of a language rather than plain subtitles. */
    val isCaptionVariant: Boolean get() = isSdh || name.contains("captions", ignoreCase = true)
}
