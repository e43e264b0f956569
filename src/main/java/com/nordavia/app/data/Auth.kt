package com.nordavia.app.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The signed-in account. Sign-in goes by email and password, by Google (the
 * ID token Google hands us is sent to the server, which opens a session and
 * returns our own token), or through the browser with a `verify_url` the
 * user confirms.
 */
object Auth {

    private const val PREFS = "vp_auth"
    private const val KEY_TOKEN = "token"
    private const val KEY_EMAIL = "email"
    private const val KEY_TIER = "tier"
    private const val KEY_PAYING = "paying"
    private const val KEY_CLIENT_ID = "client_id"
    private const val KEY_PENDING_CODE = "pending_code"
    private const val KEY_PENDING_UNTIL = "pending_until"

    // The Google web client ID the ID token is issued for.
    private const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    private val _account = MutableStateFlow<Account?>(null)
    val account: StateFlow<Account?> = _account

    /**
     * Written by sign-in and sign-out and read from IO threads, so each read sees the latest
     * value.
     */
    @Volatile private var token: String? = null
    @Volatile private var clientId: String = ""

    /** Restore any saved session and load the install id. */
    fun load(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        token = prefs.getString(KEY_TOKEN, null)
        // The install id is created once and kept; signOut never removes it, so it outlives
        // sign-outs.
        clientId = prefs.getString(KEY_CLIENT_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_CLIENT_ID, it).apply()
        }
        val email = prefs.getString(KEY_EMAIL, null)
        // A session is restored only when both the token and the email were saved; either one
        // alone counts as signed out.
        _account.value = if (token != null && email != null) {
            Account(
                email = email,
                tier = prefs.getString(KEY_TIER, "free")!!,
                paying = prefs.getBoolean(KEY_PAYING, false),
            )
        } else null
    }

    /** The install id. */
    fun clientId(): String = clientId

    /** A header value carrying the session cookie, or null when signed out. */
    fun cookieHeader(): String? = token?.let { "vp_session=$it" }

    fun signOut(context: Context) {
        token = null
        _account.value = null
        // Only the session keys are cleared; the install id and any pending browser sign-in stay
        // stored.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_TOKEN).remove(KEY_EMAIL).remove(KEY_TIER).remove(KEY_PAYING).apply()
    }

    private fun save(context: Context, jwt: String, acc: Account) {
        token = jwt
        _account.value = acc
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_TOKEN, jwt)
            .putString(KEY_EMAIL, acc.email)
            .putString(KEY_TIER, acc.tier)
            .putBoolean(KEY_PAYING, acc.paying)
            .apply()
    }

    // ---- Email and password ------------------------------------------------

    /**
     * Sign in with email and password. The session comes back in the
     * `vp_session` cookie; an account with a second step is sent to the browser.
     */
    fun signInWithPassword(context: Context, email: String, password: String): Account {
        val body = JSONObject().put("email", email.trim()).put("password", password).toString()
        val request = Api.request("${Api.siteBase}/auth/login")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        Api.media.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.code == 401) {
                throw SignInFailed(text.trim().ifBlank { "That email and password did not match." })
            }
            if (!resp.isSuccessful) {
                throw SignInFailed(text.trim().ifBlank { "Sign-in failed (${resp.code})." })
            }
            val json = runCatching { JSONObject(text) }.getOrNull()
                ?: throw SignInFailed("The server sent something unexpected.")
            // Checked before looking for the cookie, so a two-step account is sent to the browser
            // even if a cookie came back.
            if (json.optBoolean("needs_2fa")) {
                throw NeedsBrowser("This account needs a second step. Sign in through the browser instead.")
            }
            // This endpoint returns the session in a cookie, not in the JSON body.
            val session = sessionFromSetCookie(resp.headers("Set-Cookie"))
                ?: throw SignInFailed("The server did not return a session.")
            val user = json.optJSONObject("user")
            val acc = Account(
                email = user?.optString("email").orEmpty().ifBlank { email.trim() },
                tier = user?.optString("subscription_tier").orEmpty().ifBlank { "free" },
                paying = user?.optBoolean("is_paying") ?: false,
            )
            save(context, session, acc)
            // A successful sign-in clears any waiting browser request, so a later resume cannot
            // replace this session.
            forgetPending(context)
            return acc
        }
    }

    /** The first non-blank `vp_session` value among the Set-Cookie headers. */
    private fun sessionFromSetCookie(headers: List<String>): String? {
        for (header in headers) {
            // Keeps only the name=value part. For example, "vp_session=abc; Path=/; HttpOnly"
            // gives "abc".
            val pair = header.substringBefore(';').trim()
            if (pair.substringBefore('=').trim() == "vp_session") {
                // A cookie with no '=' gives an empty value and is skipped.
                val value = pair.substringAfter('=', "").trim()
                if (value.isNotBlank()) return value
            }
        }
        return null
    }

    // ---- Google sign-in ----------------------------------------------------

    /** Sign-in has to go through the browser instead. */
    class NeedsBrowser(message: String) : Exception(message)

    /**
     * Sign in with Google using an account already on the phone.
     * Requires [activity] because Credential Manager draws its sheet over it.
     */
    suspend fun signInWithGoogle(activity: Activity): Account {
        val option = GetSignInWithGoogleOption.Builder(WEB_CLIENT_ID).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val cm = CredentialManager.create(activity)
        val response = try {
            cm.getCredential(activity, request)
        } catch (e: GetCredentialCancellationException) {
            throw SignInFailed("Sign-in cancelled.")
        } catch (e: NoCredentialException) {
            throw NeedsBrowser("No Google account on this phone. Use the browser option instead.")
        } catch (e: GetCredentialException) {
            throw NeedsBrowser("Google sign-in is not available on this phone. Use the browser option instead.")
        }
        val credential = response.credential
        // Only a Google ID token credential carries the idToken read below.
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            Log.w("NordaVia", "google: unexpected credential ${credential.javaClass.simpleName} type=${credential.type}")
            throw SignInFailed("Google returned an unexpected credential.")
        }
        val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken

        // The credential sheet runs on the caller's context; only the network call moves to IO.
        return withContext(Dispatchers.IO) { postGoogleToken(activity, idToken) }
    }

    /** Trade a Google ID token for a session on the server. */
    internal fun postGoogleToken(activity: Activity, idToken: String): Account {
        val body = JSONObject().put("id_token", idToken).toString()
        val http = Api.request("${Api.siteBase}/auth/google/app")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        val response = try {
            Api.media.newCall(http).execute()
        } catch (e: IOException) {
            Log.w("NordaVia", "google: posting the token failed", e)
            throw SignInFailed("Signed in with Google, but could not reach NordaVia. Check your connection.")
        }
        response.use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                Log.w("NordaVia", "google: server said ${resp.code}: ${text.take(200)}")
                throw SignInFailed(text.trim().ifBlank { "Google sign-in failed (${resp.code})." })
            }
            // A malformed success body throws JSONException here, not SignInFailed.
            val json = JSONObject(text)
            val jwt = json.optString("token")
            if (jwt.isBlank()) throw SignInFailed("The server did not return a session.")
            val acc = Account(
                email = json.optString("email"),
                tier = json.optString("tier").ifBlank { "free" },
                paying = json.optBoolean("paying"),
            )
            save(activity.applicationContext, jwt, acc)
            forgetPending(activity.applicationContext)
            return acc
        }
    }

    /** Sign-in did not succeed; the message is meant for the user. */
    class SignInFailed(message: String) : Exception(message)

    // ---- The browser flow --------------------------------------------------

    /**
     * Ask the server for a sign-in request, open the verification page for the
     * user to confirm, then wait for the server to hand us a session. A code
     * that has not been confirmed yet comes back as 202, and is safe to retry;
     * anything else is worth telling the user about.
     *
     * The sign-in code and its deadline are saved before the browser opens, so
     * a request that is still alive survives the app being closed to use the
     * browser.
     */
    suspend fun signIn(context: Context): Account {
        // Requests run on IO, as in the Google path, so this may be called from the main thread.
        val start = withContext(Dispatchers.IO) { post("${Api.siteBase}/auth/app/start") }
        val code = start.optString("code")
        val verifyUrl = start.optString("verify_url")
        // Both values are needed: the code for polling, the URL for the user to confirm.
        if (code.isBlank() || verifyUrl.isBlank()) throw SignInFailed("Could not start sign-in.")

        val deadline = System.currentTimeMillis() + SIGNIN_TTL_MS
        // Saved before the browser opens, so resumeSignIn can pick up the same code if the process
        // dies while the user is in the browser.
        rememberPending(context, code, deadline)

        // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(verifyUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )

        return pollUntilApproved(context, code, deadline)
    }

    /**
     * Pick up a sign-in that was still waiting when the app last closed.
     * Quietly gives up if there is nothing to resume or the request has expired.
     */
    suspend fun resumeSignIn(context: Context): Account? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val code = prefs.getString(KEY_PENDING_CODE, null) ?: return null
        val deadline = prefs.getLong(KEY_PENDING_UNTIL, 0L)
        // A missing deadline reads as 0, so a code with no deadline is treated as expired.
        if (deadline <= System.currentTimeMillis()) {
            forgetPending(context)
            return null
        }
        return try {
            pollUntilApproved(context, code, deadline)
        } catch (_: SignInFailed) {
            forgetPending(context)
            null
        }
    }

    /** Is there a sign-in waiting to be collected? */
    fun hasPendingSignIn(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_PENDING_CODE, null) != null &&
            prefs.getLong(KEY_PENDING_UNTIL, 0L) > System.currentTimeMillis()
    }

    private fun rememberPending(context: Context, code: String, deadline: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_PENDING_CODE, code)
            .putLong(KEY_PENDING_UNTIL, deadline)
            .apply()
    }

    private fun forgetPending(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_PENDING_CODE).remove(KEY_PENDING_UNTIL).apply()
    }

    /** Poll a sign-in request until it resolves, expires, or the deadline passes. */
    private suspend fun pollUntilApproved(context: Context, code: String, deadline: Long): Account {
        while (System.currentTimeMillis() < deadline) {
            // The wait comes before each request, so the first poll goes out about 2 s after
            // start. Over the 10-minute window that is at most about 300 polls.
            delay(POLL_MS)
            val request = Api.request("${Api.siteBase}/auth/app/poll?code=$code")
                .get().build()
            val outcome = withContext(Dispatchers.IO) { Api.media.newCall(request).execute().use { resp ->
                when (resp.code) {
                    200 -> {
                        // An empty or non-JSON body makes this throw JSONException rather than
                        // SignInFailed.
                        val body = JSONObject(resp.body?.string().orEmpty())
                        val jwt = body.optString("token")
                        if (jwt.isBlank()) throw SignInFailed("The server did not return a session.")
                        val acc = Account(
                            email = body.optString("email"),
                            tier = body.optString("tier").ifBlank { "free" },
                            paying = body.optBoolean("paying"),
                        )
                        save(context, jwt, acc)
                        forgetPending(context)
                        acc
                    }
                    // Not confirmed yet; null keeps the loop going until the deadline.
                    202 -> null // still waiting
                    // The server has dropped this code, so keeping it would only make resumeSignIn
                    // retry a dead request.
                    410 -> {
                        forgetPending(context)
                        throw SignInFailed("That sign-in request expired. Try again.")
                    }
                    else -> throw SignInFailed("Sign-in failed (${resp.code}).")
                }
            } }
            if (outcome != null) return outcome
        }
        // Reached only when the deadline passes without a 200 or an error status.
        forgetPending(context)
        throw SignInFailed("Sign-in timed out. Try again.")
    }

    /** How long a browser sign-in request stays open: ten minutes. */
    private const val SIGNIN_TTL_MS = 10 * 60 * 1000L
    private const val POLL_MS = 2_000L

    /**
     * Re-read the account from the server and store it. A 401 here means the
     * server no longer accepts this token, so it signs out.
     */
    fun refresh(context: Context) {
        // Signed out: there is nothing to refresh and no request is made.
        val cookie = cookieHeader() ?: return
        val request = Api.request("${Api.siteBase}/auth/me")
            .header("Cookie", cookie)
            .get()
            .build()
        // Network and parse errors are swallowed here, so the stored account stays as it was. The
        // returns inside are from refresh itself, because runCatching and use are inline.
        runCatching {
            Api.media.newCall(request).execute().use { resp ->
                if (resp.code == 401) {
                    signOut(context)
                    return
                }
                if (!resp.isSuccessful) return
                val user = JSONObject(resp.body?.string().orEmpty()).optJSONObject("user")
                    ?: return
                // The token is read again after the request; if signOut ran meanwhile, nothing is
                // saved back.
                val jwt = token ?: return
                save(
                    context,
                    jwt,
                    Account(
                        email = user.optString("email"),
                        tier = user.optString("subscription_tier").ifBlank { "free" },
                        paying = user.optBoolean("is_paying"),
                    ),
                )
            }
        }
    }

    /** Refresh until the account comes back paying, or give up after [attempts] tries. */
    suspend fun awaitUpgrade(context: Context, attempts: Int = 12) {
        // With the default of 12, this waits about 30 s in all (12 × 2.5 s plus request time). The
        // last refresh is also followed by a delay. It returns normally even if the account never
        // turns paying.
        repeat(attempts) {
            withContext(Dispatchers.IO) { refresh(context) }
            if (_account.value?.paying == true) return
            delay(2_500)
        }
    }

    /** POST with no body and JSON back. */
    private fun post(url: String): JSONObject {
        val request = Api.request(url)
            .post(ByteArray(0).toRequestBody())
            .build()
        return Api.media.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw SignInFailed("Could not reach the server (${resp.code}).")
            JSONObject(resp.body?.string().orEmpty())
        }
    }
}
