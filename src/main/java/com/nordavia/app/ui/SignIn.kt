package com.nordavia.app.ui

/** Progress / error feedback for the sign-in flow. */
sealed interface SignIn {
    data object Idle : SignIn
    data object Signing : SignIn
    data object Waiting : SignIn
    /**
     * Only Failed carries data: the message to show the user.
     */
    data class Failed(val message: String) : SignIn
}
