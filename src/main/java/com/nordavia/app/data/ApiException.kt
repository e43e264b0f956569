package com.nordavia.app.data

/** Error carrying the HTTP status (0 = transport failure). */
class ApiException(val status: Int, override val message: String) : Exception(message) {
    /** 426: the server refuses this build. */
    val needsUpdate get() = status == 426

    /** 401: the request needs a signed-in session. */
    val needsSignIn get() = status == 401
}
