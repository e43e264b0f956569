// Stands in for NordaVia's own server (the backend behind Api.apiBase and Api.siteBase), which can't be had here.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.channels.Channels
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * A small working NordaVia server on 127.0.0.1, run in-process by tests and the app's start command.
 *
 * Layout of [media] (read-only):
 * - `<videoId>/` one folder per video or post. A link names it by its `v=` query parameter, else by its
 *   last non-empty path segment (`https://example.com/watch?v=demo`, `https://example.com/p/demo`).
 *   - `title.txt` the title (else the id). The platform is the first label of the link's host.
 *   - `<h>p.mp4|webm` progressive (endpoint "stream"); `<h>p.video.mp4|webm` video-only, merged with
 *     `audio.m4a` (or the first track) through endpoint "merge".
 *   - `audio.m4a` the audio-only entry. `track.<id>.m4a` audio tracks; the one with the same bytes as
 *     `audio.m4a` (else the first) is the default and original.
 *   - `sub.<code>.srt|vtt` subtitles, `sub.<code>.auto.srt|vtt` auto ones. duration_sec is the end of
 *     the last cue.
 *   - `photo_<n>.jpg` post images, `thumb.jpg` the thumbnail; both served from `media/<videoId>/<file>`.
 * - `accounts.json` `[{email, password, tier, paying, two_step}]` seeds [accounts].
 * - `releases/nordavia-<versionCode>-<versionName>.apk`, notes in the same name with `.txt`.
 *
 * [work] receives `events.jsonl` and `feedback/<n>.json` (+ `<n>.jpg`). Download tokens are URL-safe
 * base64 of `<videoId>/<file>`, or `<videoId>/<video>|<audio>` for a merge.
 */
class StubServer(val media: File, val work: File) {

    /** One account; tests may change the fields directly. */
    class Account(
        val email: String,
        var password: String,
        var tier: String = "free",
        var paying: Boolean = false,
        var twoStep: Boolean = false,
    )

    /** A browser sign-in waiting for its code to be confirmed. */
    class SignIn(val code: String, var expiresAt: Long, var email: String? = null)

    private class Plan(val id: String, val display: String, val interval: String)

    private class Cue(val start: Long, val end: Long, val text: List<String>)

    /** Free-download gate length in seconds; 0 turns it off. */
    @Volatile var gateSeconds: Int = 0
    /** Requests whose X-VP-App-Version is lower than this get 426. */
    @Volatile var minVersion: String? = null
    /** How long a browser sign-in code lives, in milliseconds. */
    @Volatile var signInTtlMs: Long = 10 * 60 * 1000L
    /** Accounts by lower-case email. Use [addAccount] to add one. */
    val accounts: MutableMap<String, Account> = ConcurrentHashMap()
    /** Session token (the vp_session cookie) to account email. Remove entries to end sessions. */
    val sessions: MutableMap<String, String> = ConcurrentHashMap()
    /** Browser sign-ins by code; set [SignIn.expiresAt] to expire one. */
    val signIns: MutableMap<String, SignIn> = ConcurrentHashMap()
    /** When each token's free-download wait ends, epoch milliseconds. */
    val gateDeadlines: MutableMap<String, Long> = ConcurrentHashMap()
    /** Checkout id to (email, plan). */
    val checkouts: MutableMap<String, Pair<String, String>> = ConcurrentHashMap()
    /** Every analytics event received, as posted. */
    val events: MutableList<JSONObject> = CopyOnWriteArrayList()
    /** Every feedback report accepted, as stored. */
    val feedback: MutableList<JSONObject> = CopyOnWriteArrayList()

    val eventsLog = File(work, "events.jsonl")
    val feedbackDir = File(work, "feedback")

    private val random = SecureRandom()
    private var server: HttpServer? = null

    val port: Int get() = server?.address?.port ?: error("The stub server is not started.")
    val base: String get() = "http://127.0.0.1:$port/api"

    init {
        work.mkdirs()
        val seed = File(media, "accounts.json")
        if (seed.isFile) {
            val arr = JSONArray(seed.readText())
            for (o in (0 until arr.length()).map { arr.getJSONObject(it) }) {
                val tier = o.optString("tier", "free")
                val (paying, twoStep) = o.optBoolean("paying") to o.optBoolean("two_step")
                addAccount(o.getString("email"), o.optString("password"), tier, paying, twoStep)
            }
        }
    }

    fun start(): StubServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            createContext("/api") { handle(it) }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            start()
        }
        return this
    }

    /** Points the app's two URL bases at this server. */
    fun pointAppHere() {
        System.setProperty("nordavia.api_base", base)
        System.setProperty("nordavia.site_base", base)
    }

    fun stop() {
        server?.let {
            it.stop(0)
            (it.executor as ExecutorService).shutdownNow()
        }
        server = null
    }

    fun addAccount(
        email: String,
        password: String,
        tier: String = "free",
        paying: Boolean = false,
        twoStep: Boolean = false,
    ): Account = Account(email, password, tier, paying, twoStep).also { accounts[email.trim().lowercase()] = it }

    /** Ends every session of [email]. */
    fun endSessions(email: String) {
        sessions.values.removeIf { it.equals(email, ignoreCase = true) }
    }

    /** Pushes every wait still running to end [seconds] from now. */
    fun holdGates(seconds: Int) {
        val now = System.currentTimeMillis()
        gateDeadlines.replaceAll { _, until -> if (until > now) now + seconds * 1000L else until }
    }

    // ---- Routing -----------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        try {
            val version = ex.requestHeaders.getFirst("X-VP-App-Version")
            val min = minVersion
            if (version != null && min != null && older(version, min)) {
                return text(ex, 426, "This version of NordaVia is too old. Update the app to keep going.")
            }
            val path = ex.requestURI.rawPath.removePrefix("/api").trim('/')
            val q = params(ex.requestURI.rawQuery)
            when (val route = "${ex.requestMethod} $path") {
                "GET info" -> info(ex, q["url"].orEmpty())
                "GET split_token" -> splitToken(ex, q["token"].orEmpty())
                "GET stream" -> stream(ex, q["token"].orEmpty())
                "GET subtitle" -> subtitle(ex, q["token"].orEmpty(), q["fmt"])
                "POST app/event" -> event(ex)
                "POST auth/login" -> login(ex)
                "POST auth/google/app" -> google(ex)
                "POST auth/app/start" -> startSignIn(ex)
                "GET auth/verify", "POST auth/verify" -> verify(ex, q["code"].orEmpty())
                "GET auth/app/poll" -> poll(ex, q["code"].orEmpty())
                "GET auth/me" -> me(ex)
                "GET billing/plans" -> plans(ex)
                "POST billing/checkout" -> checkout(ex)
                "GET billing/pay" -> pay(ex, q["session"].orEmpty())
                "POST app/feedback" -> takeFeedback(ex)
                "GET app/update" -> update(ex)
                else -> when {
                    route.startsWith("GET media/") -> mediaFile(ex, path)
                    route.startsWith("GET app/apk/") -> apk(ex, decode(path.removePrefix("app/apk/")))
                    else -> text(ex, 404, "Nothing here.")
                }
            }
        } catch (e: Exception) {
            runCatching { text(ex, 500, "The server broke: ${e.message}") }
        } finally {
            ex.close()
        }
    }

    // ---- Media -------------------------------------------------------------

    private fun info(ex: HttpExchange, link: String) {
        if (link.isBlank()) return text(ex, 400, "Paste a link first.")
        val uri = runCatching { URI(if ("://" in link) link.trim() else "https://${link.trim()}") }.getOrNull()
        val id = uri?.rawQuery?.let { params(it)["v"] } ?: uri?.path?.split('/')?.lastOrNull { it.isNotBlank() }
        val dir = id?.let { videoDir(it) }
        if (uri == null || dir == null) return text(ex, 404, "That link is not one we can read.")
        val platform = uri.host.orEmpty().removePrefix("www.").removePrefix("m.").substringBefore('.')
        json(ex, 200, describe(dir, platform))
    }

    /** The info answer for one media folder, built from the files in it. */
    private fun describe(dir: File, platform: String): JSONObject {
        val id = dir.name
        val names = dir.list().orEmpty().sorted()
        val title = File(dir, "title.txt").takeIf { it.isFile }?.readText()?.trim()?.ifEmpty { null } ?: id
        val audio = "audio.m4a".takeIf { it in names }
        val tracks = names.filter { TRACK.matches(it) }
        val mainAudio = audio?.let { File(dir, it).readBytes() }
        val defaultTrack = tracks.firstOrNull { File(dir, it).readBytes().contentEquals(mainAudio) }
            ?: tracks.firstOrNull()
        val videos = names.mapNotNull { VIDEO.matchEntire(it) }.sortedByDescending { it.groupValues[1].toInt() }
        val subs = names.mapNotNull { SUB.matchEntire(it) }
        val photos = names.mapNotNull { PHOTO.matchEntire(it) }.sortedBy { it.groupValues[1].toInt() }
        fun size(vararg files: String) = mb(files.sumOf { File(dir, it).length() })

        val resolutions = videos.map { m ->
            val progressive = m.groupValues[2].isEmpty()
            val partner = if (progressive) null else audio ?: tracks.firstOrNull()
            val files = listOfNotNull(m.value, partner).toTypedArray()
            obj(
                "height" to m.groupValues[1].toInt(), "quality_label" to "${m.groupValues[1]}p",
                "size_mb" to size(*files), "is_progressive" to progressive,
                "download_token" to token(id, *files), "endpoint" to if (partner != null) "merge" else "stream",
            )
        }
        val audioTracks = tracks.map { name ->
            val code = TRACK.matchEntire(name)!!.groupValues[1]
            obj(
                "id" to code, "display_name" to (LANGUAGES[code] ?: code), "is_default" to (name == defaultTrack),
                "is_original" to (name == defaultTrack), "size_mb" to size(name), "download_token" to token(id, name),
            )
        }
        val audioOnly = listOfNotNull(audio).map {
            obj("bitrate" to 128, "size_mb" to size(it), "filename" to "$title.m4a", "download_token" to token(id, it))
        }
        val subtitles = subs.map { m ->
            obj(
                "code" to m.groupValues[1], "name" to (LANGUAGES[m.groupValues[1]] ?: m.groupValues[1]),
                "is_auto" to m.groupValues[2].isNotEmpty(), "filename" to "$title.${m.groupValues[3]}",
                "download_token" to token(id, m.value),
            )
        }
        val images = photos.map { m ->
            obj(
                "index" to m.groupValues[1].toInt(), "preview" to mediaUrl(id, m.value),
                "filename" to "${title}_${m.groupValues[1]}.jpg", "download_token" to token(id, m.value),
            )
        }
        val durationMs = subs.flatMap { cues(File(dir, it.value).readText()) }.maxOfOrNull { it.end } ?: 0L
        return obj(
            "title" to title, "thumbnail" to if ("thumb.jpg" in names) mediaUrl(id, "thumb.jpg") else "",
            "platform" to platform, "duration_sec" to (durationMs + 999) / 1000,
            "resolutions" to JSONArray(resolutions), "audio_tracks" to JSONArray(audioTracks),
            "audio_only" to JSONArray(audioOnly), "subtitles" to JSONArray(subtitles), "images" to JSONArray(images),
            "has_audio" to (audio != null || tracks.isNotEmpty() || videos.any { it.groupValues[2].isEmpty() }),
        )
    }

    private fun splitToken(ex: HttpExchange, token: String) {
        val files = filesOf(token)
        if (files == null || files.size != 2) return text(ex, 404, "That download is not available any more.")
        if (!gateOpen(ex, token)) return
        val id = files[0].parentFile!!.name
        val video = token(id, files[0].name)
        val audio = token(id, files[1].name)
        // The wait was served for the pair, so its two halves start without a second one.
        gateDeadlines[video] = 0L
        gateDeadlines[audio] = 0L
        json(ex, 200, obj("video_token" to video, "audio_token" to audio))
    }

    private fun stream(ex: HttpExchange, token: String) {
        val file = filesOf(token)?.singleOrNull() ?: return text(ex, 404, "That download is not available any more.")
        if (gateOpen(ex, token)) sendFile(ex, file)
    }

    /** True when [token] may be served now; otherwise answers 425 with Retry-After. */
    private fun gateOpen(ex: HttpExchange, token: String): Boolean {
        if (gateSeconds <= 0) return true
        val now = System.currentTimeMillis()
        val until = gateDeadlines.computeIfAbsent(token) { now + gateSeconds * 1000L }
        if (now >= until) return true
        ex.responseHeaders.set("Retry-After", ((until - now + 999) / 1000).toString())
        text(ex, 425, "Free downloads start after a short wait.")
        return false
    }

    private fun subtitle(ex: HttpExchange, token: String, fmt: String?) {
        if (fmt !in listOf("srt", "vtt", "txt")) return text(ex, 400, "Subtitles come as srt, vtt or txt.")
        val file = filesOf(token)?.singleOrNull()?.takeIf { SUB.matches(it.name) }
            ?: return text(ex, 404, "That subtitle track is not available any more.")
        val cues = cues(file.readText())
        val out = when (fmt) {
            "srt" -> cues.mapIndexed { i, c ->
                "${i + 1}\n${stamp(c.start, ',')} --> ${stamp(c.end, ',')}\n${c.text.joinToString("\n")}\n"
            }.joinToString("\n")
            "vtt" -> "WEBVTT\n\n" + cues.joinToString("\n") {
                "${stamp(it.start, '.')} --> ${stamp(it.end, '.')}\n${it.text.joinToString("\n")}\n"
            }
            else -> cues.joinToString("") { it.text.joinToString(" ").replace(TAG, "") + "\n" }
        }
        val type = mapOf("srt" to "application/x-subrip", "vtt" to "text/vtt", "txt" to "text/plain")[fmt]
        send(ex, 200, out.toByteArray(), "$type; charset=utf-8")
    }

    private fun mediaFile(ex: HttpExchange, path: String) {
        val parts = path.split('/').map { decode(it) }
        val file = parts.takeIf { it.size == 3 }?.let { videoDir(it[1]) }?.let { dir ->
            File(dir, parts[2]).takeIf { safe(parts[2]) && it.isFile }
        }
        if (file == null) text(ex, 404, "No such file.") else sendFile(ex, file)
    }

    /** Sends [file] whole, or the one byte range asked for (206; 416 when outside the file). */
    private fun sendFile(ex: HttpExchange, file: File) {
        val total = file.length()
        val range = ex.requestHeaders.getFirst("Range")
        var from = 0L
        var to = total - 1
        if (range != null) {
            val m = Regex("""bytes=(\d*)-(\d*)""").matchEntire(range.trim())
            val a = m?.groupValues?.get(1)?.toLongOrNull()
            val b = m?.groupValues?.get(2)?.toLongOrNull()
            from = if (a == null && b != null) maxOf(0L, total - b) else a ?: -1L
            to = if (a == null) total - 1 else minOf(b ?: (total - 1), total - 1)
            if (from < 0 || from > to) {
                ex.responseHeaders.set("Content-Range", "bytes */$total")
                return text(ex, 416, "That range is outside the file.")
            }
            ex.responseHeaders.set("Content-Range", "bytes $from-$to/$total")
        }
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        ex.responseHeaders.set("Content-Type", MIME[file.extension.lowercase()] ?: "application/octet-stream")
        ex.sendResponseHeaders(if (range != null) 206 else 200, if (to < from) -1 else to - from + 1)
        FileInputStream(file).channel.use { it.transferTo(from, to - from + 1, Channels.newChannel(ex.responseBody)) }
    }

    // ---- Events and feedback -----------------------------------------------

    private fun event(ex: HttpExchange) {
        val o = jsonBody(ex)
        if (o == null || o.optString("name").isBlank()) return text(ex, 400, "An event needs a name.")
        synchronized(eventsLog) { eventsLog.appendText(o.toString() + "\n") }
        events += o
        send(ex, 204, ByteArray(0), "text/plain")
    }

    private fun takeFeedback(ex: HttpExchange) {
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = ex.requestBody.readBytes()
        val parts: Map<String, ByteArray> = if (type.startsWith("multipart/form-data")) {
            multipart(body, type)
        } else {
            val o = runCatching { JSONObject(String(body)) }.getOrNull()
                ?: return text(ex, 400, "Send the report as JSON.")
            FIELDS.associateWith { o.opt(it)?.toString().orEmpty().toByteArray() }
        }
        val report = JSONObject()
        FIELDS.forEach { report.put(it, parts[it]?.let { v -> String(v) }.orEmpty()) }
        report.put("signed_in", report.getString("signed_in") == "true")
        if (report.getString("message").isBlank()) return text(ex, 400, "Write a few words first.")
        val shot = parts["screenshot"]?.takeIf { it.isNotEmpty() }
        val n = synchronized(feedbackDir) {
            feedbackDir.mkdirs()
            val n = (feedbackDir.list { _, name -> name.endsWith(".json") }?.size ?: 0) + 1
            if (shot != null) {
                File(feedbackDir, "$n.jpg").writeBytes(shot)
                report.put("screenshot", "$n.jpg")
            }
            File(feedbackDir, "$n.json").writeText(report.toString(2))
            n
        }
        feedback += report
        json(ex, 201, obj("id" to n))
    }

    /** The named parts of a multipart/form-data body. */
    private fun multipart(body: ByteArray, type: String): Map<String, ByteArray> {
        val boundary = type.substringAfter("boundary=", "").substringBefore(';').trim('"', ' ')
        // Latin-1 maps every byte to one char and back, so binary parts survive the split.
        return String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("""\bname="([^"]*)"""").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    // ---- Accounts ----------------------------------------------------------

    private fun login(ex: HttpExchange) {
        val o = jsonBody(ex) ?: return text(ex, 400, "Send an email and a password.")
        val acc = checkPassword(o.optString("email"), o.optString("password"))
            ?: return text(ex, 401, "That email and password did not match.")
        if (acc.twoStep) return json(ex, 200, obj("needs_2fa" to true))
        ex.responseHeaders.add("Set-Cookie", "vp_session=${openSession(acc)}; Path=/; HttpOnly")
        json(ex, 200, obj("user" to userJson(acc)))
    }

    private fun google(ex: HttpExchange) {
        val email = jsonBody(ex)?.optString("id_token")?.let { GoogleIdToken.verify(it) }
            ?: return text(ex, 401, "Google did not vouch for that sign-in.")
        val acc = accounts[email.lowercase()] ?: addAccount(email, "")
        json(ex, 200, sessionJson(openSession(acc), acc))
    }

    private fun startSignIn(ex: HttpExchange) {
        val code = randomId()
        signIns[code] = SignIn(code, System.currentTimeMillis() + signInTtlMs)
        json(ex, 200, obj("code" to code, "verify_url" to "$base/auth/verify?code=$code"))
    }

    /** The browser page: GET shows the form, POST checks the password and confirms the code. */
    private fun verify(ex: HttpExchange, code: String) {
        val signIn = signIns[code]?.takeIf { it.expiresAt > System.currentTimeMillis() }
            ?: return html(ex, 410, "This sign-in link has expired. Start again in the app.")
        if (ex.requestMethod != "POST") {
            return html(
                ex, 200,
                """<form method="post" action="verify?code=$code">
                  |<p><label>Email <input name="email" type="email"></label></p>
                  |<p><label>Password <input name="password" type="password"></label></p>
                  |<p><button type="submit">Sign in to NordaVia</button></p></form>""".trimMargin(),
            )
        }
        val form = params(String(ex.requestBody.readBytes()))
        val acc = checkPassword(form["email"].orEmpty(), form["password"].orEmpty())
            ?: return html(ex, 401, "That email and password did not match. <a href=\"verify?code=$code\">Try again</a>")
        signIn.email = acc.email
        html(ex, 200, "Signed in, you can go back to the app.")
    }

    private fun poll(ex: HttpExchange, code: String) {
        val signIn = signIns[code]
        if (signIn == null || signIn.expiresAt <= System.currentTimeMillis()) {
            signIns.remove(code)
            return text(ex, 410, "That sign-in request expired.")
        }
        val acc = signIn.email?.let { accounts[it.lowercase()] } ?: return send(ex, 202, ByteArray(0), "text/plain")
        signIns.remove(code)
        json(ex, 200, sessionJson(openSession(acc), acc))
    }

    private fun me(ex: HttpExchange) {
        val acc = sessionAccount(ex) ?: return text(ex, 401, "Sign in again.")
        json(ex, 200, obj("user" to userJson(acc)))
    }

    private fun checkPassword(email: String, password: String): Account? =
        accounts[email.trim().lowercase()]?.takeIf { it.password.isNotEmpty() && it.password == password }

    private fun openSession(acc: Account): String = randomId().also { sessions[it] = acc.email }

    private fun sessionAccount(ex: HttpExchange): Account? {
        val session = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("vp_session=") }?.substringAfter('=') ?: return null
        return sessions[session]?.let { accounts[it.lowercase()] }
    }

    private fun userJson(acc: Account) =
        obj("email" to acc.email, "subscription_tier" to acc.tier, "is_paying" to acc.paying)

    private fun sessionJson(token: String, acc: Account) =
        obj("token" to token, "email" to acc.email, "tier" to acc.tier, "paying" to acc.paying)

    // ---- Billing and updates -----------------------------------------------

    private fun plans(ex: HttpExchange) {
        val plans = PLANS.map { obj("id" to it.id, "display" to it.display, "interval" to it.interval) }
        json(ex, 200, obj("plans" to JSONArray(plans)))
    }

    private fun checkout(ex: HttpExchange) {
        val acc = sessionAccount(ex) ?: return text(ex, 401, "Sign in first.")
        if (acc.paying) return text(ex, 409, "This account already has Plus.")
        val plan = jsonBody(ex)?.optString("plan").orEmpty()
        if (PLANS.none { it.id == plan }) return text(ex, 400, "There is no plan called \"$plan\".")
        val id = randomId()
        checkouts[id] = acc.email to plan
        json(ex, 200, obj("url" to "$base/billing/pay?session=$id"))
    }

    /** The payment page stand-in: it never takes a payment and never changes the account. */
    private fun pay(ex: HttpExchange, session: String) {
        val (email, planId) = checkouts[session] ?: return html(ex, 404, "This checkout does not exist.")
        val plan = PLANS.first { it.id == planId }
        html(ex, 200, "Payment is not available here. ${esc(plan.display)} for ${esc(email)} was not charged.")
    }

    private fun update(ex: HttpExchange) {
        val dir = File(media, "releases")
        val apk = dir.listFiles().orEmpty().filter { APK.matches(it.name) }
            .maxByOrNull { APK.matchEntire(it.name)!!.groupValues[1].toInt() }
            ?: return send(ex, 204, ByteArray(0), "text/plain")
        val m = APK.matchEntire(apk.name)!!
        val notes = File(dir, apk.nameWithoutExtension + ".txt").takeIf { it.isFile }?.readText()?.trim().orEmpty()
        json(
            ex, 200,
            obj(
                "version_code" to m.groupValues[1].toInt(), "version_name" to m.groupValues[2], "notes" to notes,
                "size_bytes" to apk.length(), "url" to "$base/app/apk/${encode(apk.name)}",
            ),
        )
    }

    private fun apk(ex: HttpExchange, name: String) {
        val file = File(media, "releases/$name").takeIf { safe(name) && APK.matches(name) && it.isFile }
        if (file == null) text(ex, 404, "No such release.") else sendFile(ex, file)
    }

    // ---- Helpers -----------------------------------------------------------

    private fun token(id: String, vararg files: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString("$id/${files.joinToString("|")}".toByteArray())

    /** The files a token names, or null when it names nothing on disk. */
    private fun filesOf(token: String): List<File>? {
        val raw = runCatching { String(Base64.getUrlDecoder().decode(token)) }.getOrNull() ?: return null
        val dir = videoDir(raw.substringBefore('/')) ?: return null
        val names = raw.substringAfter('/', "").split('|')
        return names.map { File(dir, it) }.takeIf { files -> names.all { safe(it) } && files.all { it.isFile } }
    }

    private fun videoDir(id: String): File? = File(media, id).takeIf { safe(id) && id != "releases" && it.isDirectory }

    private fun safe(name: String) = name.isNotBlank() && name != "." && name != ".." && '/' !in name && '\\' !in name

    private fun mediaUrl(id: String, file: String) = "$base/media/${encode(id)}/${encode(file)}"

    /** Reads SRT or WebVTT cues. */
    private fun cues(text: String): List<Cue> =
        text.removePrefix("\uFEFF").replace("\r\n", "\n").split(Regex("\n[ \t]*\n")).mapNotNull { block ->
            val lines = block.trim('\n').lines()
            val at = lines.indexOfFirst { "-->" in it }.takeIf { it >= 0 } ?: return@mapNotNull null
            val times = lines[at].split("-->").map { ms(it.trim().substringBefore(' ')) }
            val (start, end) = (times[0] ?: return@mapNotNull null) to (times[1] ?: return@mapNotNull null)
            Cue(start, end, lines.drop(at + 1).filter { it.isNotBlank() })
        }

    /** "01:02:03,450", "01:02:03.450" or "02:03.450" in milliseconds. */
    private fun ms(t: String): Long? {
        val p = t.replace(',', '.').split(':')
        if (p.size !in 2..3) return null
        val h = if (p.size == 3) p[0].toLongOrNull() ?: return null else 0L
        val m = p[p.size - 2].toLongOrNull() ?: return null
        val s = p.last().toDoubleOrNull() ?: return null
        return (h * 3600 + m * 60) * 1000 + Math.round(s * 1000)
    }

    private fun stamp(ms: Long, sep: Char) =
        "%02d:%02d:%02d%c%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, sep, ms % 1000)

    private fun older(version: String, than: String): Boolean {
        val (a, b) = listOf(version, than).map { v -> v.split('.').map { it.trim().toIntOrNull() ?: 0 } }
        val diff = (0 until maxOf(a.size, b.size)).map { a.getOrElse(it) { 0 } - b.getOrElse(it) { 0 } }
        return (diff.firstOrNull { it != 0 } ?: 0) < 0
    }

    private fun params(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

    private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")

    private fun encode(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun randomId(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(18).also { random.nextBytes(it) })

    private fun mb(bytes: Long): Double = Math.round(bytes / 1_048_576.0 * 100) / 100.0

    private fun esc(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun obj(vararg pairs: Pair<String, Any?>) =
        JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

    private fun jsonBody(ex: HttpExchange): JSONObject? =
        runCatching { JSONObject(String(ex.requestBody.readBytes())) }.getOrNull()

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    private fun text(ex: HttpExchange, code: Int, message: String) =
        send(ex, code, message.toByteArray(), "text/plain; charset=utf-8")

    private fun json(ex: HttpExchange, code: Int, o: JSONObject) =
        send(ex, code, o.toString().toByteArray(), "application/json; charset=utf-8")

    private fun html(ex: HttpExchange, code: Int, inner: String) = send(
        ex, code,
        "<!doctype html><html><head><meta charset=\"utf-8\"><title>NordaVia</title></head><body>$inner</body></html>"
            .toByteArray(),
        "text/html; charset=utf-8",
    )

    private companion object {
        val VIDEO = Regex("""(\d+)p(\.video)?\.(mp4|webm)""")
        val TRACK = Regex("""track\.([^.]+)\.m4a""")
        val SUB = Regex("""sub\.([^.]+)(\.auto)?\.(srt|vtt)""")
        val PHOTO = Regex("""photo_(\d+)\.jpg""")
        val APK = Regex("""nordavia-(\d+)-(.+)\.apk""")
        val TAG = Regex("<[^>]+>")
        val FIELDS = listOf("message", "email", "android", "device", "last_error", "signed_in", "tier")
        val MIME = mapOf(
            "mp4" to "video/mp4", "webm" to "video/webm", "m4a" to "audio/mp4", "jpg" to "image/jpeg",
            "apk" to "application/vnd.android.package-archive", "srt" to "application/x-subrip", "vtt" to "text/vtt",
        )
        val LANGUAGES = mapOf("en" to "English", "de" to "German", "fr" to "French", "es" to "Spanish")
        val PLANS = listOf(
            Plan("plus_month", "Plus, monthly", "month"),
            Plan("plus_year", "Plus, yearly", "year"),
        )
    }
}
