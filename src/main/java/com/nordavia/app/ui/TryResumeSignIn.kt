package com.nordavia.app.ui

import android.content.Context

import com.nordavia.app.data.Account
import com.nordavia.app.data.Auth

/** The account after resuming a sign-in, or null if that fails. */
internal suspend fun tryResumeSignIn(context: Context): Account? {
    // Any failure of any type reads as not signed in.
    return try {
        Auth.resumeSignIn(context)
    } catch (_: Throwable) {
        null
    }
}
