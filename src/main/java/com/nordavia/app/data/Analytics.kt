package com.nordavia.app.data

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Fire-and-forget usage events, posted to the app's own server.
 *
 * Every event carries the install's client id. Events sit in a bounded
 * in-memory queue drained by one daemon thread, and nothing is persisted:
 * a full queue or a failed send drops the event.
 */
object Analytics {
    private const val TAG = "NordaVia"
    private const val QUEUE_LIMIT = 200

    /**
     * Bounded at QUEUE_LIMIT (200) events, so a stalled sender caps memory rather than growing
     * without limit.
     */
    private val queue = LinkedBlockingQueue<Pair<String, Map<String, String>>>(QUEUE_LIMIT)

    /**
     * A daemon thread, so the endless drain loop never keeps the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "vp-analytics").apply { isDaemon = true }
    }

    @Volatile private var started = false

    /** Start the drain thread once per process (idempotent). */
    fun start() {
        if (started) return
        started = true
        worker.execute {
            while (true) {
                val (name, params) = try {
                    queue.take()
                } catch (e: InterruptedException) {
                    // Interruption ends the loop, and events still queued are never sent.
                    return@execute
                }
                // send catches every Throwable, so one bad event never ends the loop.
                send(name, params)
            }
        }
    }

    /**
     * Record one product event. Never blocks: if the queue is full the
     * event is dropped.
     */
    fun track(name: String, params: Map<String, String> = emptyMap()) {
        start()
        // offer returns false at capacity instead of waiting, so callers on any thread are never
        // held up.
        if (!queue.offer(name to params)) {
            Log.d(TAG, "analytics queue full, dropping $name")
        }
    }

    private fun send(name: String, params: Map<String, String>) {
        try {
            val body = JSONObject()
            body.put("name", name)
            body.put("client_id", Auth.clientId())
            body.put("params", JSONObject(params))
            val req = Api.request("${Api.siteBase}/app/event")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // A derived client with a short whole-call deadline.
            Api.media.newBuilder()
                .callTimeout(10, TimeUnit.SECONDS)
                .build()
                .newCall(req).execute().use { }
        } catch (t: Throwable) {
            // Any failure drops the event with one debug line, nothing else.
            Log.d(TAG, "analytics send failed: ${t.message}")
        }
    }
}
