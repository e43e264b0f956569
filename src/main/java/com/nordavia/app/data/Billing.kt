package com.nordavia.app.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Paid plans, as data the server publishes, not numbers this build hard-codes.
 *
 * The app asks /api/billing/plans for what is being sold; if the catalog
 * cannot be read, the list comes back empty.
 */
object Billing {

    data class Plan(val id: String, val display: String, val interval: String)

    /** The plans on sale right now, in the order the server lists them. */
    fun plans(): List<Plan> {
        val req = Api.request("${Api.siteBase}/billing/plans").get().build()
        // Network failures and unparsable JSON also end as an empty list, so callers never see an
        // exception here.
        return runCatching {
            Api.media.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@use emptyList<Plan>()
                val arr = JSONObject(r.body?.string().orEmpty()).optJSONArray("plans")
                    ?: return@use emptyList<Plan>()
                (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    val id = o.optString("id")
                    // optString gives an empty string for a missing id, so entries without one are
                    // dropped rather than offered.
                    if (id.isBlank()) null
                    else Plan(id, o.optString("display"), o.optString("interval"))
                }
            }
        }.getOrDefault(emptyList())
    }

    /** The URL that puts `plan` on this user's account. Throws [NotSignedIn], [AlreadyPlus] or a message. */
    @Throws(Exception::class)
    fun checkoutUrl(plan: String): String {
        // Without a session cookie no request is made at all.
        val cookie = Auth.cookieHeader() ?: throw NotSignedIn()
        val body = JSONObject().put("plan", plan).toString()
        val req = Api.request("${Api.siteBase}/billing/checkout")
            .header("Cookie", cookie)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        Api.media.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            // 401 and 409 are mapped before the general failure check so callers can tell them
            // apart from other errors.
            if (r.code == 401) throw NotSignedIn()
            if (r.code == 409) throw AlreadyPlus()
            if (!r.isSuccessful) {
                throw Exception(text.trim().ifBlank { "Could not start checkout (${r.code})." })
            }
            // A success response that carries no url is still treated as a failure.
            return JSONObject(text).optString("url").ifBlank {
                throw Exception("Stripe did not return a checkout page.")
            }
        }
    }

    class NotSignedIn : Exception("Sign in first, then Plus can go on your account.")
    class AlreadyPlus : Exception("This account already has Plus.")
}
