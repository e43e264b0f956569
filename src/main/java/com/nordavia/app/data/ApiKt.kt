@file:JvmName("ApiKt")

package com.nordavia.app.data

import java.io.IOException
import java.net.URLEncoder
import okhttp3.Response
import org.json.JSONObject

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
