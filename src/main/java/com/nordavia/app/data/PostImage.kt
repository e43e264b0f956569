package com.nordavia.app.data

/** One image of a post. */
data class PostImage(val index: Int, val preview: String, val filename: String, val token: String)
