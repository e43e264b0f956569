package com.nordavia.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * Bug reports and the diagnostic bundle they carry: the tier, the Android
 * version, the device and the last error the app gave up on.
 */
object Feedback {

    private const val SHOT_MAX_EDGE = 1440
    private const val SHOT_QUALITY = 80

    /** The reason the app last gave up, for the report to carry. */
    @Volatile
    private var lastError: String? = null

    fun remember(error: String?) {
        // Capped at 300 characters; passing null clears it.
        lastError = error?.take(300)
    }

    fun lastError(): String? = lastError

    fun androidLine(): String = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    fun deviceLine(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    /**
     * A screen shot, shrunk before it leaves the phone: sampled down by powers of
     * two until the longest edge is at most twice SHOT_MAX_EDGE, then a JPEG at
     * SHOT_QUALITY.
     */
    fun compress(context: Context, uri: Uri): ByteArray? = runCatching {
        // This first pass reads only the dimensions; no pixels are decoded.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val longest = maxOf(bounds.outWidth, bounds.outHeight)
        // A missing stream or an undecodable image leaves the size at zero or below, so the result
        // is null.
        if (longest <= 0) return null
        var sample = 1
        // A 4000 px edge stops at sample 2, decoding about 2000 px, since 2000 is not above 2880.
        while (longest / sample > SHOT_MAX_EDGE * 2) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // The stream is opened again because the bounds pass consumed the first one.
        val bmp = context.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, SHOT_QUALITY, it); bmp.recycle() }.toByteArray()
    }.getOrNull()

    /** Posts the report. Throws a message fit to show the user. */
    suspend fun send(message: String, email: String, context: Context? = null, screenshot: Uri? = null) {
        withContext(Dispatchers.IO) {
            val account = Auth.account.value
            // If compression fails the report still goes out, as JSON without the image.
            val shot = if (context != null && screenshot != null) compress(context, screenshot) else null

            val req = Api.request("${Api.siteBase}/app/feedback")
            // Same fields either way, but in the multipart form signed_in travels as the text
            // "true" or "false".
            val body: RequestBody = if (shot != null) {
                MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("message", message.trim())
                    .addFormDataPart("email", email.trim())
                    .addFormDataPart("android", androidLine())
                    .addFormDataPart("device", deviceLine())
                    .addFormDataPart("last_error", lastError ?: "")
                    .addFormDataPart("signed_in", (account != null).toString())
                    .addFormDataPart("tier", account?.tier ?: "")
                    .addFormDataPart("screenshot", "screenshot.jpg", shot.toRequestBody("image/jpeg".toMediaType()))
                    .build()
            } else {
                JSONObject()
                    .put("message", message.trim())
                    .put("email", email.trim())
                    .put("android", androidLine())
                    .put("device", deviceLine())
                    .put("last_error", lastError ?: "")
                    .put("signed_in", account != null)
                    .put("tier", account?.tier ?: "")
                    .toString().toRequestBody("application/json".toMediaType())
            }
            req.post(body).build().also { r ->
                Api.media.newCall(r).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        // The server's own body text becomes the message shown to the user; the
                        // status code is only the fallback.
                        throw Exception(resp.body?.string()?.trim().orEmpty().ifBlank { "Could not send that (${resp.code})." })
                    }
                }
            }
        }
    }
}
