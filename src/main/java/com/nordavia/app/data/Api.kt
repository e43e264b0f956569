package com.nordavia.app.data

import android.os.Build
import com.nordavia.app.BuildConfig
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/** Shared HTTP plumbing. */
object Api {
    // Sent on every request so the server can tell app builds apart.
    const val API_LEVEL_HEADER = "X-VP-App-Api"
    const val VERSION_HEADER = "X-VP-App-Version"

    /**
     * The bases every URL is built from: BuildConfig's, unless the settings `nordavia.api_base` and
     * `nordavia.site_base` point them elsewhere (runs and tests on this machine).
     */
    val apiBase: String get() = System.getProperty("nordavia.api_base") ?: BuildConfig.API_BASE
    val siteBase: String get() = System.getProperty("nordavia.site_base") ?: BuildConfig.SITE_BASE

    /**
     * Lazy: constructing the client builds its dispatcher and pools, and
     * `media` is derived from it.
     */
    private val client: OkHttpClient by lazy {
        // Defaults for info calls: callTimeout bounds the whole call, retries included, at 200 s.
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .callTimeout(200, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /** Client for media fetches. */
    val media: OkHttpClient by lazy { client.newBuilder()
        // Redirects are followed. callTimeout(0) removes the whole-call
        // deadline inherited from `client`, so only connect and read
        // timeouts bound a long body.
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
    }

    /**
     * A request builder stamped with the app identity. Every call the app
     * makes goes through here so the version headers and User-Agent can
     * never be missed.
     */
    fun request(url: String): Request.Builder = Request.Builder()
        .url(url)
        .header(VERSION_HEADER, BuildConfig.VERSION_NAME)
        .header(API_LEVEL_HEADER, Build.VERSION.SDK_INT.toString())
        .header("User-Agent", "NordaVia-Android/${BuildConfig.VERSION_NAME}")

    /** A request builder that also carries the session cookie, when signed in. */
    fun authedRequest(url: String): Request.Builder =
        request(url).apply { Auth.cookieHeader()?.let { header("Cookie", it) } }

    /** GET /api/info?url= → parsed VideoInfo. */
    @Throws(ApiException::class)
    fun info(pageUrl: String): VideoInfo {
        // The page URL is form-encoded so its own ? and & stay inside the single url parameter.
        val api = "$apiBase/info?url=${URLEncoder.encode(pageUrl, "UTF-8")}"
        val req = authedRequest(api).get().build()
        try {
            client.newCall(req).execute().use { res ->
                // A missing body is treated as empty.
                val body = res.body?.string().orEmpty()
                // A non-blank error body becomes the user-facing message; otherwise a generic
                // line.
                if (!res.isSuccessful) {
                    throw ApiException(res.code, body.ifBlank { "Could not read this video." })
                }
                // Malformed JSON raises JSONException, which is not an IOException and passes the
                // catches below unchanged.
                return VideoInfo.parse(JSONObject(body))
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: GateWait) {
            throw e
        } catch (e: IOException) {
            // Every transport failure, timeouts included, collapses to status 0 with one
            // connection message.
            throw ApiException(0, "No connection. Check your network and try again.")
        }
    }
}

/**
 * Exchanges one download token for linked video and audio tokens.
 * Throws [GateWait] on a 425 wait (not a failure).
 */
@Throws(ApiException::class)
fun Api.splitToken(token: String): Pair<String, String> {
    // The token is encoded so reserved characters stay inside one query value.
    val api = "$apiBase/split_token?token=${URLEncoder.encode(token, "UTF-8")}"
    // Plain request, so no session cookie goes out; media has no whole-call deadline.
    val req = request(api).get().build()
    try {
        media.newCall(req).execute().use { res ->
            // A missing body is treated as empty.
            val body = res.body?.string().orEmpty()
            // Checked before isSuccessful because a 425 is itself unsuccessful; the already-read
            // body is passed in.
            gateWaitOrNull(res, body)?.let { throw it }
            if (!res.isSuccessful) {
                throw ApiException(res.code, body.ifBlank { "Could not prepare this download." })
            }
            val j = JSONObject(body)
            // optString yields "" for a missing key, so the blank check catches absent tokens.
            val video = j.optString("video_token")
            val audio = j.optString("audio_token")
            if (video.isNullOrBlank() || audio.isNullOrBlank()) {
                throw ApiException(res.code, "The server did not return both streams.")
            }
            return video to audio
        }
    } catch (e: GateWait) {
        throw e  // the gate is not a connectivity failure
    } catch (e: ApiException) {
        throw e  // an error carrying the real status must not be flattened
    } catch (e: IOException) {
        throw ApiException(0, "No connection. Check your network and try again.")
    }
}

/** A 425 is a wait (not a failure). */
@Throws(IOException::class)
fun gateWaitOrNull(res: Response, body: String? = null): GateWait? {
    if (res.code != 425) return null
    // Clamped to 1..120 s; missing or non-integer gives 10. Example: "300" becomes 120.
    val seconds = res.header("Retry-After")?.trim()?.toIntOrNull()?.coerceIn(1, 120) ?: 10
    // The body is read here only when the caller has not already consumed it.
    val text = (body ?: res.body?.string()).orEmpty().trim()
    val msg = text.ifBlank { "Free downloads start after a short wait." }
    return GateWait(seconds, msg)
}
