package com.nordavia.app.download

/** Where a download [Job] stands. */
enum class Phase { Queued, Waiting, Downloading, Muxing, Converting, Done, Failed, Cancelled }
