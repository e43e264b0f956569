/*
 * Downloads a URL into a file, either as byte ranges fetched on separate threads into one presized
 * file, or as a single stream when the size is unknown. fetch learns the size from contentLength,
 * splits it, and starts one thread per part running fetchRange. The threads share an atomic byte
 * counter and call onProgress concurrently, so the callback may run on several threads at once.
 * The cancelled lambda is polled before every buffer read.
 */
package com.nordavia.app.download

import com.nordavia.app.data.Api
import com.nordavia.app.data.gateWaitOrNull
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class Downloader(
    private val parts: Int = 4,
    private val attemptsPerPart: Int = 6,
    private val cancelled: () -> Boolean = { false },
) {
    // Kept apart from Failed so fetch and fetchRange can rethrow it without retrying or wrapping
    // it.
    class Cancelled : IOException("Cancelled")
    class Failed(message: String, cause: Throwable? = null) : IOException(message, cause)

    data class Progress(val bytes: Long, val total: Long)

    /** Downloads `url` to `dest`, in parallel ranges when the size is known. Reports cumulative byte progress. */
    fun fetch(url: String, dest: File, onProgress: (Progress) -> Unit): Long {
        if (cancelled()) throw Cancelled()
        val total = contentLength(url)
        dest.parentFile?.mkdirs()
        if (total <= 0) return fetchWhole(url, dest, onProgress)

        /**
         * Presizing lets each thread seek to its own offset and write independently.
         */
        RandomAccessFile(dest, "rw").use { it.setLength(total) }
        val done = AtomicLong(0)
        /**
         * Integer division leaves the remainder to the last part: total 10 with 4 parts gives 0-1,
         * 2-3, 4-5 and 6-9. If total is below parts, size is 0, so the earlier parts get an end
         * below their start and do nothing, and the last part fetches everything.
         */
        val size = total / parts
        val errors = Collections.synchronizedList(mutableListOf<Throwable>())

        val threads = (0 until parts).map { i ->
            val start = i.toLong() * size
            val end = if (i == parts - 1) total - 1 else start + size - 1
            thread(name = "vp-dl-$i") {
                runCatching { fetchRange(url, dest, start, end, done, total, onProgress) }
                    .onFailure { errors.add(it) }
            }
        }
        /**
         * Waits for every part, even after one fails, so no thread is still writing when fetch
         * returns or throws.
         */
        threads.forEach { it.join() }

        /**
         * Cancellation wins over any other collected error.
         */
        errors.firstOrNull { it is Cancelled }?.let { throw Cancelled() }
        if (errors.isNotEmpty()) throw Failed("The download stopped partway through. Try again.", errors.first())

        val written = dest.length()
        if (written != total) throw Failed("The download ended early. Try again.")
        return written
    }

    private fun fetchRange(
        url: String, dest: File, start: Long, end: Long,
        done: AtomicLong, total: Long, onProgress: (Progress) -> Unit,
    ) {
        var pos = start
        var attempt = 0

        // pos advances with each write, so a retry asks only for the bytes this range still lacks.
        while (pos <= end) {
            attempt++
            try {
                val req = Api.request(url).header("Range", "bytes=$pos-$end").get().build()

                Api.media.newCall(req).execute().use { resp ->
                    if (resp.code != 206) throw Failed("The source refused a range request (HTTP ${resp.code}).")
                    val body = resp.body ?: throw Failed("Empty response from the source.")
                    RandomAccessFile(dest, "rw").use { raf ->
                        raf.seek(pos)
                        val buf = ByteArray(64 * 1024)

                        body.byteStream().use { ins ->
                            while (true) {
                                if (cancelled()) throw Cancelled()
                                val n = ins.read(buf)
                                if (n <= 0) break
                                raf.write(buf, 0, n)
                                pos += n
                                // The shared counter sums all parts, so progress is overall rather
                                // than per range.
                                val counted = done.addAndGet(n.toLong())
                                onProgress(Progress(counted, total))
                            }
                        }
                    }
                }
                // A short stream goes through the retry path below.
                if (pos <= end) throw Failed("Connection closed early.")
                return // this range is complete
            } catch (c: Cancelled) {
                throw c
            } catch (t: Throwable) {
                // The last error escapes after attemptsPerPart tries. Before that, the wait grows
                // 250 ms per attempt, capped at 2 seconds.
                if (attempt >= attemptsPerPart) throw t
                Thread.sleep(minOf(2_000L, 250L * attempt))
            }
        }
    }

    private fun fetchWhole(url: String, dest: File, onProgress: (Progress) -> Unit): Long {
        val req = Api.request(url).get().build()

        Api.media.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw Failed("The source refused this download (HTTP ${resp.code}).")
            val body = resp.body ?: throw Failed("Empty response from the source.")
            var written = 0L

            FileOutputStream(dest).use { out ->
                body.byteStream().use { ins ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        if (cancelled()) throw Cancelled()
                        val n = ins.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        written += n
                        // A total of -1 marks the size as unknown.
                        onProgress(Progress(written, -1))
                    }
                }
            }
            return written
        }
    }

    private fun contentLength(url: String): Long {
        // Requesting only the first byte makes a range-capable server send Content-Range with the
        // full size.
        val req = Api.request(url).header("Range", "bytes=0-0").get().build()

        Api.media.newCall(req).execute().use { resp ->
            gateWaitOrNull(resp)?.let { throw it }

            if (resp.code == 426 || resp.code == 401) {
                throw Failed(resp.body?.string()?.takeIf { it.isNotBlank() } ?: "This build can no longer download.")
            }
            val cr = resp.header("Content-Range") ?: return -1 // "bytes 0-0/<total>"
            // "bytes 0-0/5000" gives 5000. A missing or non-numeric total such as "*" gives -1,
            // and fetch then falls back to fetchWhole.
            return cr.substringAfter('/', "").trim().toLongOrNull() ?: -1
        }
    }
}
