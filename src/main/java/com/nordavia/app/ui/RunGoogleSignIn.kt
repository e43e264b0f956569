/*
 * Maps one Google sign-in attempt onto view-model state: success resets the sign-in state to Idle
 * and records the account tier, while failure logs a warning, stores a Failed message and reports
 * analytics.
 */
package com.nordavia.app.ui

import android.app.Activity
import android.util.Log

import com.nordavia.app.data.Analytics
import com.nordavia.app.data.Auth

/**
 * Sign in with Google over [activity]; the outcome lands in [_signIn], and the sheet
 * closes on success.
 */
internal suspend fun AppViewModel.runGoogleSignIn(activity: Activity) {
    runCatching { Auth.signInWithGoogle(activity) }
        .onSuccess { account ->
            _signIn.value = SignIn.Idle
            _sheet.value = false
            Analytics.track("sign_in_ok", mapOf("method" to "google", "tier" to account.tier))
        }
        .onFailure { e ->
            Log.w("NordaVia", "google sign-in failed", e)
            // A null error message falls back to text naming the exception's class.
            _signIn.value = SignIn.Failed(
                e.message ?: "Google sign-in failed (${e.javaClass.simpleName})."
            )
            // Auth.NeedsBrowser failures are tagged google_unavailable, and every other failure is
            // tagged google.
            Analytics.track(
                "sign_in_failed",
                mapOf("method" to if (e is Auth.NeedsBrowser) "google_unavailable" else "google")
            )
        }
}
