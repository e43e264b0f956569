/*
 * Runs each requested download as a job on one background thread and saves the result to the
 * user's Downloads via Store. onStartCommand registers the job in Jobs, promotes the service to
 * the foreground and queues run, which calls attempt and retries it once after a GateWait
 * countdown. attempt fetches the stream(s) into a per-job cache folder, then takes one of three
 * paths: save a single stream as is, transcode audio to MP3 with Mp3Encoder, or mux video with
 * optional audio through Muxer. Phase, byte counts and fractions flow into Jobs, a throttled
 * progress notification mirrors them, and finished files are added to Library.
 */
package com.nordavia.app.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.nordavia.app.MainActivity
import com.nordavia.app.data.Analytics
import com.nordavia.app.data.Api
import com.nordavia.app.data.Feedback
import com.nordavia.app.data.GateWait
import com.nordavia.app.data.Library
import com.nordavia.app.data.Saved
import com.nordavia.app.data.splitToken
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Foreground service that downloads video + audio streams, muxes them into the
 * user's Downloads folder, and reports live progress both in-app (Jobs) and as a notification.
 *
 * Start it via [start]; it stops itself once every queued download has finished.
 */
class DownloadService : Service() {

    /**
     * A single worker thread, so queued jobs run strictly one after another in the order they were
     * started, and only one job at a time uses the network and the cache folder.
     */
    private val pool = Executors.newSingleThreadExecutor()
    /**
     * Jobs started but not yet finished; it is raised in onStartCommand and lowered on the worker
     * thread.
     */
    private val running = AtomicInteger(0)

    /** Time of the last progress notification, used to throttle updates. */
    @Volatile private var lastNotifyAt = 0L

    companion object {
        private const val CHANNEL = "downloads"
        private const val TAG = "NordaVia"
        /**
         * One process-wide counter feeds both job ids and the ids of done/failed notifications.
         * The first job takes 1 before any notification can, so those notifications never reuse id
         * 1, which belongs to the foreground progress notification.
         */
        private val ids = AtomicInteger(1)
        const val EXTRA_TITLE = "title"
        const val EXTRA_FILENAME = "filename"
        const val EXTRA_LABEL = "label"
        const val EXTRA_VIDEO_TOKEN = "video_token"
        const val EXTRA_AUDIO_COPY = "audio_copy"          // save the stream as is with mime audio/mp4
        const val EXTRA_AS_MP3 = "as_mp3"                  // download audio and transcode to MP3
        const val EXTRA_COPY_MIME = "copy_mime"            // mime of the single stream to save as is
        const val EXTRA_THUMB = "thumb"                    // cover image to show in the library
        const val EXTRA_NEEDS_AUDIO = "needs_audio"         // token holds separate video and audio parts

        /**
         * Packs the arguments into extras that onStartCommand reads back. startForegroundService
         * obliges the service to call startForeground soon, which onStartCommand does on every
         * start.
         */
        fun start(
            context: Context,
            title: String,
            filename: String,
            label: String,
            token: String,
            needsAudio: Boolean,
            asMp3: Boolean = false,
            audioCopy: Boolean = false,
            copyMime: String? = null,
            thumbnail: String? = null
        ) {
            val i = Intent(context, DownloadService::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_FILENAME, filename)
                putExtra(EXTRA_LABEL, label)
                putExtra(EXTRA_VIDEO_TOKEN, token)
                putExtra(EXTRA_NEEDS_AUDIO, needsAudio)
                putExtra(EXTRA_AS_MP3, asMp3)
                putExtra(EXTRA_AUDIO_COPY, audioCopy)
                putExtra(EXTRA_COPY_MIME, copyMime)
                putExtra(EXTRA_THUMB, thumbnail)
            }
            context.startForegroundService(i)
        }

        /** Full stream URL for a download token. */
        fun streamUrl(token: String): String =
            "${Api.apiBase}/stream?token=" + URLEncoder.encode(token, "UTF-8")
    }

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no intent there is nothing to run, so no job is created and the running count is
        // untouched.
        intent ?: return START_NOT_STICKY
        // Unique within the process; it also names the job's cache folder "dl-$id".
        val id = ids.getAndIncrement().toLong()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val filename = intent.getStringExtra(EXTRA_FILENAME).orEmpty()
        val label = intent.getStringExtra(EXTRA_LABEL).orEmpty()
        val videoToken = intent.getStringExtra(EXTRA_VIDEO_TOKEN).orEmpty()
        val needsAudio = intent.getBooleanExtra(EXTRA_NEEDS_AUDIO, false)
        val asMp3 = intent.getBooleanExtra(EXTRA_AS_MP3, false)
        // An explicit copy_mime wins; otherwise audio_copy=true falls back to "audio/mp4". For
        // example copyMime=null with audioCopy=true gives "audio/mp4", so attempt takes the as-is
        // branch and saves an .m4a.
        val copyMime = intent.getStringExtra(EXTRA_COPY_MIME)
            ?: if (intent.getBooleanExtra(EXTRA_AUDIO_COPY, false)) "audio/mp4" else null
        val thumb = intent.getStringExtra(EXTRA_THUMB)

        // The job is registered before it is queued, so the UI lists it at once and a cancel can
        // be recorded while it still waits behind other jobs.
        Jobs.add(Job(id, title, filename, label))
        running.incrementAndGet()

        // Promote to a foreground service so Android doesn't kill the process mid-download.
        startForeground(1, notification(title, 0, "Starting"))

        pool.execute {
            try {
                run(id, title, filename, label, videoToken, needsAudio, asMp3, copyMime, thumb)
            } finally {
                // The decrement sits in finally so a throwing job still counts as finished. Only
                // the job that brings the count to zero stops the service, so it stays up while
                // others are queued; its start id keeps a start that came meanwhile from being lost.
                if (running.decrementAndGet() <= 0) {
                    stopForegroundCompat()
                    stopSelf(startId)
                }
            }
        }
        // A killed service is not restarted with a null intent; unfinished jobs are not resumed.
        return START_NOT_STICKY
    }

    /**
     * attempt handles cancel and every other failure itself and rethrows only GateWait, so only
     * that case reaches the catch here.
     */
    private fun run(
        id: Long, title: String, filename: String, label: String,
        videoToken: String, needsAudio: Boolean, asMp3: Boolean, copyMime: String?, thumb: String?
    ) {
        // On a gate wait, count it down and retry the job once.
        try {
            attempt(id, title, filename, label, videoToken, needsAudio, asMp3, copyMime, thumb)
        } catch (gate: GateWait) {
            // waitOutGate has already marked the job Cancelled, so nothing more is updated.
            if (!waitOutGate(id, title, gate.seconds)) return  // cancelled while waiting
            try {
                attempt(id, title, filename, label, videoToken, needsAudio, asMp3, copyMime, thumb)
            } catch (gate2: GateWait) {
                // A second gate wait is treated as a failure rather than waited out again.
                Jobs.update(id) { it.copy(phase = Phase.Failed, error = gate2.message) }
                notifyFailed(title, gate2.message ?: "The download could not start.")
            }
        }
    }

    /** Count down the wait, one second at a time, honouring cancel. Returns false if cancelled. */
    private fun waitOutGate(id: Long, title: String, wait: Int): Boolean {
        // With wait=3 the loop shows 3, 2, then 1 seconds and sleeps about three seconds in all;
        // with wait of zero or less the loop is skipped and only the final cancel check runs.
        Analytics.track("gate_wait", mapOf("seconds" to wait.toString()))
        for (remaining in wait downTo 1) {
            if (Jobs.isCancelled(id)) {
                Jobs.update(id) { it.copy(phase = Phase.Cancelled) }
                return false
            }
            Jobs.update(id) { it.copy(phase = Phase.Waiting, waitSeconds = remaining) }
            // Forcing the first tick makes the waiting text appear despite the 700 ms throttle;
            // later ticks are a second apart and pass it anyway.
            notifyThrottled(title, 0, force = remaining == wait, text = "Waiting ${remaining}s")
            Thread.sleep(1000)
        }
        // The check is repeated after the last sleep, so a cancel during the final second still
        // stops the retry and leaves the job Cancelled.
        val cancelled = Jobs.isCancelled(id)
        Jobs.update(id) { it.copy(phase = if (cancelled) Phase.Cancelled else Phase.Downloading, waitSeconds = 0) }
        return !cancelled
    }

    /** Record a finished download in the in-app Library. */
    private fun remember(id: Long, title: String, filename: String, label: String, bytes: Long, uri: String?, thumb: String?) {
        // savedAt is the wall-clock time the entry is recorded, not when the download began.
        Library.add(this, Saved(
            id = id, title = title, filename = filename, label = label,
            sizeBytes = bytes, savedAt = System.currentTimeMillis(), uri = uri, thumbnail = thumb
        ))
    }

    private fun attempt(
        id: Long, title: String, filename: String, label: String,
        videoToken: String, needsAudio: Boolean, asMp3: Boolean, copyMime: String?, thumb: String?
    ) {
        val started = System.currentTimeMillis()
        // Temp files for this job live here; the finally block deletes the folder whatever the
        // outcome, so a retry after a gate wait recreates it empty.
        val work = File(cacheDir, "dl-$id").apply { mkdirs() }
        // Stays null until Store.create runs, so the catch blocks discard an output only once one
        // exists.
        var outTarget: Store.Target? = null
        try {
            Jobs.update(id) { it.copy(phase = Phase.Downloading) }

            val videoPart: String
            val audioToken: String?
            if (needsAudio) {
                // The first part is the video stream; the second is the audio token, which may be
                // absent.
                val split = Api.splitToken(videoToken)
                videoPart = split.first
                audioToken = split.second
            } else {
                videoPart = videoToken
                audioToken = null
            }

            Log.i(TAG, "job $id start needsAudio=$needsAudio audio=${if (audioToken != null) "yes" else "none"}")

            // Save a single stream exactly as provided, no re-encoding.
            // Rides the normal download engine, so it tracks per-video, shows progress, and is
            // cancellable like any other download.
            if (copyMime != null) {
                val isImage = copyMime.startsWith("image/")
                val ext = if (isImage) "jpg" else "m4a"
                val temp = File(work, if (isImage) "image.$ext" else "audio.$ext")
                val downloader = Downloader(cancelled = { Jobs.isCancelled(id) })
                var lastPct = -1
                // Jobs is updated only when the whole percent changes, or on every callback while
                // the total is unknown. With total=200, bytes 3 gives 1% and bytes 4 gives 2%, so
                // the second triggers an update; maxOf keeps the total from shrinking.
                val got = downloader.fetch(streamUrl(videoToken), temp) { p ->
                    if (p.total <= 0 || ((p.bytes * 100) / p.total).toInt() != lastPct) {
                        if (p.total > 0) lastPct = ((p.bytes * 100) / p.total).toInt()
                        Jobs.update(id) { it.copy(bytes = p.bytes, total = maxOf(it.total, p.total)) }
                        notifyThrottled(title, jobPct(id))
                    }
                }
                // Turns a recorded cancel into the Cancelled path before any Store output is
                // created.
                if (Jobs.isCancelled(id)) throw Downloader.Cancelled()

                outTarget = Store.create(this, filename, copyMime)
                // Copies the temp file into the output descriptor; closing the FileOutputStream
                // also closes that descriptor.
                temp.inputStream().use { input -> outTarget.descriptor.fileDescriptor.let { fd ->
                    FileOutputStream(fd).use { input.copyTo(it) }
                } }
                val grantUri = Store.viewableUri(this, outTarget)
                Store.publish(this, outTarget)

                Jobs.update(id) { it.copy(phase = Phase.Done, fraction = 1f, outputUri = grantUri?.toString()) }
                // The library label comes from the file type here, not from the label argument.
                remember(id, title, filename, if (isImage) "JPG" else "M4A", temp.length(), grantUri?.toString(), thumb)
                notifyDone(title, filename)
                // Integer division by 1,048,576 (one MiB) rounds down, so 3,000,000 bytes reports
                // "2".
                Analytics.track("download_done", mapOf("format" to ext, "seconds" to ((System.currentTimeMillis() - started) / 1000).toString(), "mb" to (got / 1_048_576).toString()))
                return
            }

            // "Audio + Original" MP3 tool: download the audio stream to a cache temp, transcode it
            // to MP3, and save that — skipping the mux entirely.
            // Only the encoder runs here; the download rides the normal engine, so it tracks
            // per-video, shows progress, and is cancellable like any other download.
            if (asMp3) {
                // The source is the split-off audio part when there is one, otherwise the whole
                // token.
                val aac = File(work, "audio.src")
                val downloader = Downloader(cancelled = { Jobs.isCancelled(id) })
                var lastPct = -1
                downloader.fetch(streamUrl(audioToken ?: videoToken), aac) { p ->
                    if (p.total <= 0 || ((p.bytes * 100) / p.total).toInt() != lastPct) {
                        if (p.total > 0) lastPct = ((p.bytes * 100) / p.total).toInt()
                        Jobs.update(id) { it.copy(bytes = p.bytes, total = maxOf(it.total, p.total)) }
                        notifyThrottled(title, jobPct(id))
                    }
                }
                if (Jobs.isCancelled(id)) throw Downloader.Cancelled()

                // The fraction is reset so the converting phase starts from zero instead of
                // carrying a value over.
                Jobs.update(id) { it.copy(phase = Phase.Converting, fraction = 0f) }
                outTarget = Store.create(this, filename, "audio/mpeg")
                val mp3 = File(work, "out.mp3")
                // Each encoder callback overwrites the job fraction; the cancel predicate lets a
                // cancel stop the encode.
                Mp3Encoder.transcode(aac, mp3, 192, { Jobs.isCancelled(id) }) { f ->
                    Jobs.update(id) { it.copy(fraction = f.toFloat()) }
                    notifyThrottled(title, jobPct(id))
                }
                mp3.inputStream().use { input -> outTarget.descriptor.fileDescriptor.let { fd ->
                    FileOutputStream(fd).use { input.copyTo(it) }
                } }
                val mp3Uri = Store.viewableUri(this, outTarget)
                Store.publish(this, outTarget)
                Jobs.update(id) { it.copy(phase = Phase.Done, fraction = 1f, outputUri = mp3Uri?.toString()) }
                remember(id, title, filename, "MP3", mp3.length(), mp3Uri?.toString(), thumb)
                notifyDone(title, filename)
                // The size reported is that of the downloaded source, not the MP3.
                Analytics.track("download_done", mapOf("format" to "mp3", "seconds" to ((System.currentTimeMillis() - started) / 1000).toString(), "mb" to (aac.length() / 1_048_576).toString()))
                return
            }

            // Video (+ separate audio stream when present).
            val videoFile = File(work, "v.mp4")
            val audioFile = File(work, "a.m4a")
            val downloader = Downloader(cancelled = { Jobs.isCancelled(id) })

            var lastPct = -1
            var totalFromServer = 0L
            // The video stream is fetched first; its byte count later offsets the audio progress.
            val videoBytes = downloader.fetch(streamUrl(videoPart), videoFile) { p ->
                if (totalFromServer == 0L && p.total > 0) totalFromServer = p.total
                if (p.total <= 0 || ((p.bytes * 100) / p.total).toInt() != lastPct) {
                    if (p.total > 0) lastPct = ((p.bytes * 100) / p.total).toInt()
                    Jobs.update(id) { it.copy(bytes = p.bytes, total = maxOf(it.total, p.total)) }
                    notifyThrottled(title, jobPct(id))
                }
            }
            Log.i(TAG, "job $id video done: $videoBytes bytes")

            if (!audioToken.isNullOrBlank()) {
                var aPct = -1
                // Audio progress is added onto the finished video bytes so the job shows one
                // combined count. With videoBytes=8,000,000 and 500,000 audio bytes, bytes becomes
                // 8,500,000; the total grows only once the audio total is known.
                downloader.fetch(streamUrl(audioToken), audioFile) { p ->
                    if (p.total <= 0 || ((p.bytes * 100) / p.total).toInt() != aPct) {
                        if (p.total > 0) aPct = ((p.bytes * 100) / p.total).toInt()
                        Jobs.update(id) { it.copy(
                            bytes = videoBytes + p.bytes,
                            total = if (p.total > 0) maxOf(it.total, videoBytes + p.total) else it.total
                        ) }
                        notifyThrottled(title, jobPct(id))
                    }
                }
            }

            Log.i(TAG, "job $id audio file: exists=${audioFile.exists()} bytes=${audioFile.length()}")

            // One cancel check covers both downloads before muxing starts.
            if (Jobs.isCancelled(id)) throw Downloader.Cancelled()

            Jobs.update(id) { it.copy(phase = Phase.Muxing) }
            val container = Muxer.containerFor(videoFile)
            // replaceAfterLast swaps the text after the last dot for the container, or appends it
            // when there is no dot: "clip.mp4" with "webm" gives "clip.webm", and "clip" gives
            // "clip.webm".
            val finalName = filename.replaceAfterLast(".", container, "$filename.$container")
            // Any container other than webm is stored as video/mp4.
            outTarget = Store.create(this, finalName, if (container == "webm") "video/webm" else "video/mp4")
            // Mux straight through the saved file's FileDescriptor.
            val muxInto = outTarget.descriptor.fileDescriptor
            Muxer.mux(
                videoFile,
                if (audioFile.exists() && audioFile.length() > 0) audioFile else null,
                muxInto,
                videoFile.parentFile, // working directory
                { Jobs.isCancelled(id) }
            ) { f ->
                Jobs.update(id) { it.copy(fraction = f.toFloat()) }
                notifyThrottled(title, jobPct(id))
            }
            val finalUri = Store.viewableUri(this, outTarget)
            Store.publish(this, outTarget)

            Jobs.update(id) { it.copy(phase = Phase.Done, fraction = 1f, outputUri = finalUri?.toString()) }
            // audioFile.length() is 0 when no audio was fetched, so the size is then just the
            // video bytes.
            remember(id, title, finalName, label, videoBytes + audioFile.length(), finalUri?.toString(), thumb)
            notifyDone(title, finalName)
            // "muxed" reflects whether an audio token was present, even if it was blank and no
            // audio was fetched.
            Analytics.track("download_done", mapOf("muxed" to (audioToken != null).toString(), "seconds" to ((System.currentTimeMillis() - started) / 1000).toString(), "mb" to (videoBytes / 1_048_576).toString()))
        } catch (gate: GateWait) {
            // Not a failure — roll back the placeholder and let run() hold the wait.
            outTarget?.let { Store.discard(this, it) }
            // This catch must come before the Throwable one, or a gate wait would be recorded as
            // Failed; run waits it out and calls attempt again.
            throw gate
        } catch (c: Downloader.Cancelled) {
            Log.i(TAG, "job $id cancelled")
            Analytics.track("download_cancelled")
            // Removes the partly written output so a cancelled job leaves no file behind.
            outTarget?.let { Store.discard(this, it) }
            Jobs.update(id) { it.copy(phase = Phase.Cancelled) }
            // no notification for cancel
        } catch (t: Throwable) {
            Log.e(TAG, "job $id failed", t)
            outTarget?.let { Store.discard(this, it) }
            // The same message goes to the job, analytics, Feedback and the failure notification.
            val msg = t.message ?: "The download failed."
            Jobs.update(id) { it.copy(phase = Phase.Failed, error = msg) }
            Analytics.track("download_failed", mapOf("reason" to msg))
            Feedback.remember(msg)
            notifyFailed(title, msg)
        } finally {
            // Runs on every exit, including the rethrown GateWait.
            work.deleteRecursively()
        }
    }

    /**
     * Reads the latest Jobs snapshot; a job that is not found reads as 0%.
     */
    private fun jobPct(id: Long): Int = Jobs.all.value.firstOrNull { it.id == id }?.pct ?: 0

    private fun notifyThrottled(title: String, pct: Int, force: Boolean = false, text: String = "$pct%") {
        val now = System.currentTimeMillis()
        // At most one progress notification per 700 ms; lastNotifyAt is shared by all jobs, but
        // only the worker thread updates it.
        if (!force && now - lastNotifyAt < 700) return
        lastNotifyAt = now
        notify(title, pct, text)
    }

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only once; a user's later changes to it are left alone.
        if (nm.getNotificationChannel(CHANNEL) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Progress for files being saved"
                setShowBadge(false)
            }
        )
    }

    private fun contentIntent(): PendingIntent {
        val launch = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // that opens MainActivity; recent Android versions demand an explicit mutability flag such
        // as FLAG_IMMUTABLE.
        return PendingIntent.getActivity(
            this, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun notification(title: String, pct: Int, text: String): Notification =
        Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title.ifBlank { "Downloading" })
            .setContentText(text)
            .setContentIntent(contentIntent())
            .setOnlyAlertOnce(true)
            .setProgress(100, pct, pct == 0)
            .build()

    private fun notify(title: String, pct: Int, text: String) {
        // Uses id 1, the same as startForeground, so each update replaces the foreground
        // notification instead of adding one.
        getSystemService(NotificationManager::class.java)
            .notify(1, notification(title, pct, text))
    }

    private fun notifyDone(title: String, filename: String) {
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Saved to Downloads")
            .setContentText(filename)
            .setContentIntent(contentIntent())
            .setAutoCancel(true)
            .build()
        // A fresh id keeps each "saved" notice on screen after the foreground notification is
        // removed.
        getSystemService(NotificationManager::class.java).notify(ids.getAndIncrement(), n)
    }

    private fun notifyFailed(title: String, message: String) {
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(title.ifBlank { "Download failed" })
            .setContentText(message)
            .setStyle(Notification.BigTextStyle().bigText(message))
            .setContentIntent(contentIntent())
            .setAutoCancel(true)
            .build()
        getSystemService(NotificationManager::class.java).notify(ids.getAndIncrement(), n)
    }

    private fun stopForegroundCompat() {
        // STOP_FOREGROUND_REMOVE also clears the progress notification with id 1.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * Work is started only through start; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // shutdownNow interrupts the running job and drops any tasks still queued.
        pool.shutdownNow()
        super.onDestroy()
    }
}
