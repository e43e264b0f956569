package com.nordavia.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordavia.app.data.Analytics
import com.nordavia.app.data.Api
import com.nordavia.app.data.Auth
import com.nordavia.app.data.Billing
import com.nordavia.app.data.Subtitle
import com.nordavia.app.data.Updates
import com.nordavia.app.data.VideoInfo
import com.nordavia.app.download.Subtitles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel : ViewModel() {
    internal val _screen = MutableStateFlow<Screen>(Screen.Idle)
    val screen: StateFlow<Screen> = _screen

    internal val _signIn = MutableStateFlow<SignIn>(SignIn.Idle)
    val signIn: StateFlow<SignIn> = _signIn
    /** Compact sign-in sheet (email + Continue with Google) over the screen. */
    internal val _sheet = MutableStateFlow(false)
    val sheet: StateFlow<Boolean> = _sheet

    /** Feedback modal state. */
    internal val _feedback = MutableStateFlow(FeedbackState())
    val feedback: StateFlow<FeedbackState> = _feedback

    /** Subtitle-language picker for the loaded video. */
    internal val _subs = MutableStateFlow(SubtitleState())
    val subs: StateFlow<SubtitleState> = _subs

    /** In-app update banner state. */
    internal val _update = MutableStateFlow(UpdateState())
    val update: StateFlow<UpdateState> = _update

    /** NordaVia Plus modal: loads plans, then opens checkout. */
    internal val _plus = MutableStateFlow(PlusState())
    val plus: StateFlow<PlusState> = _plus

    /** The URL the user is typing. */
    internal val _input = MutableStateFlow("")
    val input: StateFlow<String> = _input

    /**
     * Failures come back as a Result rather than being thrown to the caller.
     */
    suspend fun fetchVideoInfo(target: String): Result<VideoInfo> =
        withContext(Dispatchers.IO) { runCatching { Api.info(target) } }

    fun openFeedback() {
        _feedback.value = FeedbackState(sheet = true)
        Analytics.track("feedback_opened")
    }

    fun closeFeedback() {
        _feedback.update { it.copy(sheet = false) }
    }

    /** Sends the feedback unless a send is already running or the message is blank. */
    fun sendFeedback(context: Context, message: String, email: String, screenshot: Uri? = null) {
        if (_feedback.value.busy || message.isBlank()) return
        // Busy is set before launching, so a second tap made before the send finishes returns at
        // the guard above.
        _feedback.update { it.copy(busy = true, error = null) }
        viewModelScope.launch { runFeedbackSend(message, email, context, screenshot) }
    }

    /** Opens the subtitle picker for the currently loaded video. */
    fun openSubtitles() {
        _subs.value = SubtitleState(sheet = true)
        Analytics.track("subtitles_opened")
    }

    fun closeSubtitles() {
        // Closing resets the whole state, so a later save starts with no result or error.
        _subs.value = SubtitleState()
    }

    /** Saves one subtitle track in the chosen format. */
    fun saveSubtitle(context: Context, sub: Subtitle, format: Subtitles.Format) {
        if (_subs.value.busy) return
        _subs.update { it.copy(busy = true, error = null, saved = null, chosenCode = sub.code, chosenAuto = sub.isAuto) }
        viewModelScope.launch { runSubtitleSave(context, sub, format) }
    }

    /** Checks for a newer build; does nothing once a release is already offered. */
    fun checkForUpdate() {
        // The release stays set after dismissUpdate, so a dismissed update is not checked or
        // offered again.
        if (_update.value.release != null) return
        viewModelScope.launch {
            // A null result means there is nothing to offer, and the state is left as it was.
            val r = Updates.check() ?: return@launch
            _update.value = UpdateState(release = r)
            Analytics.track("update_offered", mapOf("to" to r.versionName))
        }
    }

    /** Installs the offered release. Checks the "install unknown apps"
     *  permission first; if it isn't granted yet, opens that permission
     *  screen and tracks the wait via [UpdateState.needsPermission] until
     *  it's granted (see [refreshInstallPermission]). */
    fun installUpdate(context: Context) {
        val r = _update.value.release ?: return
        if (_update.value.downloading) return
        // Without the permission nothing is downloaded, and the call does not resume on its own;
        // installUpdate has to be called again once the permission is granted.
        if (!Updates.canInstall(context)) {
            Updates.openInstallPermission(context)
            _update.update { it.copy(needsPermission = true) }
            Analytics.track("update_needs_permission")
            return
        }
        _update.update { it.copy(needsPermission = false) }
        // Progress restarts at 0 and an earlier error is cleared for this attempt.
        _update.update { it.copy(downloading = true, progress = 0f, message = null) }
        Analytics.track("update_started", mapOf("to" to r.versionName))
        // Each progress report from the download is copied into the banner state.
        viewModelScope.launch { downloadAndInstall(context, r) }
    }

    /** Re-checks install permission. If it's now granted, clears the
     *  "waiting for permission" state without starting the download. */
    fun refreshInstallPermission(context: Context) {
        if (_update.value.release == null) return
        // Only clears the waiting flag; the download starts only on the next installUpdate.
        if (Updates.canInstall(context) && _update.value.needsPermission) {
            _update.update { it.copy(needsPermission = false) }
        }
    }

    /** Hides the update banner. */
    fun dismissUpdate() {
        _update.update { it.copy(dismissed = true) }
        Analytics.track("update_dismissed")
    }

    /** Loads the plan list when signed in, not yet loaded and not already loading. */
    fun loadPlans() {
        // An empty plan list counts as not loaded, so a failed fetch can be retried by calling
        // again.
        if (Auth.account.value == null || _plus.value.plans.isNotEmpty() || _plus.value.busy) return
        _plus.update { it.copy(busy = true) }
        viewModelScope.launch {
            val plans = withContext(Dispatchers.IO) { fetchPlans() }
            // Example: plans [yearly, monthly] with nothing chosen selects the monthly id; with no
            // monthly plan, the first id; with no plans, null, so startCheckout does nothing.
            _plus.update { s ->
                // Keep the current choice; otherwise prefer the monthly plan, then the first one.
                val selected = s.selected
                    ?: plans.firstOrNull { it.interval == "month" }?.id
                    ?: plans.firstOrNull()?.id
                s.copy(
                    busy = false,
                    plans = plans,
                    selected = selected,
                    error = if (plans.isEmpty()) "Could not load the price. Try again in a moment." else null,
                )
            }
        }
    }

    /** Opens the plan modal: signed-out users go through sign-in first,
     *  signed-in ones see the monthly plan preselected. */
    fun openPlus(context: Context) {
        if (Auth.account.value == null) {
            // Signed out, the plan state is reset and the sign-in sheet shown instead; plans are
            // not loaded.
            _plus.value = PlusState(sheet = false)
            openSignIn()
            return
        }
        // Starting from a fresh state drops any earlier plans and choice, so the monthly plan is
        // preselected again. Setting busy here makes loadPlans skip while this fetch runs.
        _plus.value = PlusState(sheet = true, busy = true)
        Analytics.track("plus_opened")
        viewModelScope.launch {
            val plans = withContext(Dispatchers.IO) { fetchPlusPlans() }
            _plus.update { s ->
                // Keep the current choice; otherwise prefer the monthly plan, then the first one.
                val selected = s.selected
                    ?: plans.firstOrNull { it.interval == "month" }?.id
                    ?: plans.firstOrNull()?.id
                s.copy(
                    busy = false,
                    plans = plans,
                    selected = selected,
                    error = if (plans.isEmpty()) "Could not load the price. Try again in a moment." else null,
                )
            }
        }
    }

    fun closePlus() {
        // Plans and the chosen plan are kept, so loadPlans won't fetch them again on reopen.
        _plus.update { it.copy(sheet = false, error = null) }
    }

    fun selectPlan(id: String) {
        _plus.update { it.copy(selected = id) }
    }

    /** Starts checkout for the selected plan. */
    fun startCheckout(context: Context) {
        // Nothing happens without a chosen plan, or while plans are loading or a checkout is
        // running.
        val id = _plus.value.selected ?: return
        if (_plus.value.busy) return
        _plus.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            startCheckout(id, context)
            _plus.update { it.copy(busy = false) }
        }
    }

    /** Opens checkout for [plan] in the browser, then waits for the account to turn paying. */
    suspend fun startCheckout(plan: String, context: Context) {
        val urlResult = withContext(Dispatchers.IO) { runCatching { Billing.checkoutUrl(plan) } }
        urlResult.onFailure {
            _plus.update { state -> state.copy(waitingForUpgrade = false, error = it.message) }
            Analytics.track("checkout_failed")
            // Flags are reset before sign-in is offered, so the sheet shows no pending checkout.
            if (it is Billing.NotSignedIn) openSignIn()
            // This return is inside an inline lambda, so it leaves startCheckout itself;
            // getOrThrow below only runs once the URL has been obtained.
            return
        }
        val url = urlResult.getOrThrow()
        Analytics.track("checkout_opened", mapOf("plan" to plan))
        _plus.update { it.copy(waitingForUpgrade = true) }

        // Checkout runs in an external browser; wait for the account to be upgraded.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        Auth.awaitUpgrade(context)
        // A null account counts as not paying, so the plan sheet stays open.
        val ok = Auth.account.value?.paying == true
        // Polling and checkout flags are cleared whether or not the upgrade arrived.
        _plus.update { it.copy(sheet = !ok, waitingForUpgrade = false, error = null) }
        if (ok) Analytics.track("plus_active")
    }

    /** Opens the sign-in sheet. */
    fun openSignIn() {
        // Any earlier sign-in error is cleared before the sheet shows.
        _signIn.value = SignIn.Idle
        _sheet.value = true
    }

    /** Closes the sign-in sheet. */
    fun closeSignIn() {
        _sheet.value = false
    }

    // Mirrors the URL field.
    fun onInput(v: String) {
        _input.value = v
    }

    // Loads the trimmed [url]; blank input is ignored.
    fun submit(url: String) {
        val u = url.trim()
        if (u.isBlank()) return
        // The field is rewritten with the trimmed URL so a retry sends the same text.
        _input.value = u
        _screen.value = Screen.Loading(u)
        viewModelScope.launch { submitTarget(u, this@AppViewModel) }
    }

    // Re-submits the current screen's URL, or the typed input.
    fun retry() {
        // While Loading or Idle, the typed input is used.
        when (val s = _screen.value) {
            is Screen.Failed -> submit(s.url)
            is Screen.Loaded -> submit(s.url)
            else -> submit(_input.value)
        }
    }

    // Returns to the idle screen.
    fun reset() {
        _screen.value = Screen.Idle
    }

    /** Resumes a pending sign-in; does nothing when none is pending or one
     *  is already being waited for. */
    fun resumeSignIn(context: Context) {
        // Checking Waiting first keeps a second resume from starting while one runs.
        if (!Auth.hasPendingSignIn(context) || _signIn.value == SignIn.Waiting) return
        _signIn.value = SignIn.Waiting
        viewModelScope.launch {
            val account = withContext(Dispatchers.IO) {
                tryResumeSignIn(context)
            }
            // Back to Idle whether or not the resume succeeded.
            _signIn.value = SignIn.Idle
            if (account != null) Analytics.track(
                "sign_in_ok", mapOf("tier" to account.tier, "resumed" to "true"),
            )
        }
    }

    /** Email + password sign-in. */
    fun signInWithPassword(context: Context, email: String, password: String) {
        // Only a sign-in already in Signing blocks this call.
        if (_signIn.value == SignIn.Signing) return
        _signIn.value = SignIn.Signing
        viewModelScope.launch {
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
    }

    /** Google sign-in. */
    fun signInWithGoogle(activity: Activity) {
        if (_signIn.value == SignIn.Signing) return
        _signIn.value = SignIn.Signing
        viewModelScope.launch { runGoogleSignIn(activity) }
    }

    // Starts the browser sign-in and waits for it.
    fun startSignIn(context: Context) {
        // The state stays Waiting until the browser sign-in completes (Idle) or fails (an error).
        if (_signIn.value == SignIn.Waiting) return
        _signIn.value = SignIn.Waiting
        viewModelScope.launch {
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
    }

    // Closes a sign-in error back to the idle screen.
    fun dismissSignInError() {
        _signIn.value = SignIn.Idle
    }

    // Signs out.
    fun signOut(context: Context) {
        Auth.signOut(context)
        Analytics.track("sign_out")
    }
}
