// Stands in for Google's sign-in service (Credential Manager's "Sign in with Google" and its ID tokens),
// which can't be had here.
package stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executor
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric shadow of the platform [android.credentials.CredentialManager]: hands the app a Google
 * ID token credential for [account], or "no credential" when it is null. Register it with
 * `@Config(shadows = [GoogleSignInStandIn::class])`.
 */
@Implements(android.credentials.CredentialManager::class)
class GoogleSignInStandIn {

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = account
        if (email == null) {
            executor.execute {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account"))
            }
            return
        }
        val data = GoogleIdTokenCredential.Builder().setId(email).setIdToken(GoogleIdToken.issue(email)).build().data
        executor.execute {
            callback.onResult(
                GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)),
            )
        }
    }

    companion object {
        /** The Google account on the "phone"; null means none. */
        @Volatile
        @JvmStatic
        var account: String? = null
    }
}

/**
 * Google's ID tokens, stood in by `<base64url(json {email, aud, exp})>.<base64url(HMAC-SHA256)>`
 * signed with a secret only the two stand-ins know.
 */
object GoogleIdToken {
    const val AUDIENCE = "nordavia-stub-web-client"
    private val key = SecretKeySpec("nordavia-stub-google-secret".toByteArray(), "HmacSHA256")
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    fun issue(email: String, ttlSeconds: Long = 3600): String {
        val payload = JSONObject()
            .put("email", email)
            .put("aud", AUDIENCE)
            .put("exp", System.currentTimeMillis() / 1000 + ttlSeconds)
        val body = b64.encodeToString(payload.toString().toByteArray())
        return "$body.${b64.encodeToString(sign(body))}"
    }

    /** The email a valid, unexpired token vouches for, else null. */
    fun verify(token: String): String? {
        val parts = token.split('.')
        if (parts.size != 2) return null
        val sig = runCatching { Base64.getUrlDecoder().decode(parts[1]) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(sig, sign(parts[0]))) return null
        val o = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(parts[0]))) }.getOrNull() ?: return null
        if (o.optString("aud") != AUDIENCE || o.optLong("exp") <= System.currentTimeMillis() / 1000) return null
        return o.optString("email").ifBlank { null }
    }

    private fun sign(body: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(body.toByteArray())
}
