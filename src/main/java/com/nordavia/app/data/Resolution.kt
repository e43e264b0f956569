package com.nordavia.app.data

/** One downloadable resolution option. */
data class Resolution(
    val height: Int,
    val label: String,
    val sizeMb: Double,
    val isProgressive: Boolean,
    val token: String,
    val endpoint: String,
)
