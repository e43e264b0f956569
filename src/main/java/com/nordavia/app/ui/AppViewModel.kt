package com.nordavia.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.nordavia.app.data.Analytics
import com.nordavia.app.data.Api
import com.nordavia.app.data.Auth
import com.nordavia.app.data.Billing
import com.nordavia.app.data.VideoInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** UI-triggered async actions. */
class AppViewModel {
    /**
     * Failures come back as a Result rather than being thrown to the caller.
     */
    suspend fun fetchVideoInfo(target: String): Result<VideoInfo> =
        withContext(Dispatchers.IO) { runCatching { Api.info(target) } }

    suspend fun startSignIn(context: Context) {
        val result = withContext(Dispatchers.IO) { runCatching { Auth.signIn(context) } }
        result.onSuccess {
            _signIn.value = SignIn.Idle
            _sheet.value = false
            Analytics.track("sign_in_ok", mapOf("method" to "browser", "tier" to it.tier))
        }.onFailure {
            _signIn.value = SignIn.Failed(it.message ?: "Sign-in failed.")
            Analytics.track("sign_in_failed", mapOf("method" to "browser"))
        }
    }

    suspend fun signInWithPassword(context: Context, email: String, password: String) {
        val result = withContext(Dispatchers.IO) { runCatching { Auth.signInWithPassword(context, email, password) } }
        result.onSuccess {
            _signIn.value = SignIn.Idle
            _sheet.value = false
            Analytics.track("sign_in_ok", mapOf("method" to "password", "tier" to it.tier))
        }.onFailure { err ->
            _signIn.value = SignIn.Failed(err.message ?: "Sign-in failed.")
            // Failures that need browser sign-in are counted apart from other password failures.
            val reason = if (err is Auth.NeedsBrowser) "password_needs_browser" else "password"
            Analytics.track("sign_in_failed", mapOf("method" to reason))
        }
    }

    suspend fun startCheckout(plan: String, context: Context) {
        val urlResult = withContext(Dispatchers.IO) { runCatching { Billing.checkoutUrl(plan) } }
        urlResult.onFailure {
            _plus.update { state -> state.copy(pollingUpgrade = false, checkingOut = false, error = it.message) }
            Analytics.track("checkout_failed")
            // Flags are reset before sign-in is offered, so the sheet shows no pending checkout.
            if (it is Billing.NotSignedIn) openSignIn()
            // This return is inside an inline lambda, so it leaves startCheckout itself;
            // getOrThrow below only runs once the URL has been obtained.
            return
        }
        val url = urlResult.getOrThrow()
        Analytics.track("checkout_opened", mapOf("plan" to plan))
        _plus.update { it.copy(pollingUpgrade = true, checkingOut = true) }

        // Checkout runs in an external browser; wait for the account to be upgraded.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        Auth.awaitUpgrade(context)
        // A null account counts as not paying, so the plan sheet stays open.
        val ok = Auth.account.value?.paying == true
        // Polling and checkout flags are cleared whether or not the upgrade arrived.
        _plus.update { it.copy(visible = !ok, pollingUpgrade = false, checkingOut = false, error = null) }
        if (ok) Analytics.track("plus_active")
    }
}
