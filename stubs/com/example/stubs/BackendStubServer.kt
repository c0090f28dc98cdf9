// Stand-in for the app's outside servers: the backend REST API (ApiService), the Aladhan prayer-times
// API (PrayerTimesService) and the Gemini / OpenAI chat APIs (GeminiService). In memory, on localhost,
// for running and testing without the real services. Prayer times are computed with the
// com.batoulapps.adhan library; the AI answer is only a template filled from the question.
package com.example.stubs

import com.batoulapps.adhan.CalculationMethod
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import com.squareup.moshi.Moshi
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt

private typealias Doc = MutableMap<String, Any?>

/**
 * Backend, Aladhan and AI stand-in on http://localhost:<port>/ (0 picks a free port).
 * Every api/ call except login, register and refresh needs "Authorization: Bearer <access token>".
 */
class BackendStubServer(private val port: Int = 0) {

    private class Call(
        val method: String,
        val segs: List<String>,
        val query: Map<String, String>,
        val headers: Headers,
        val body: ByteArray,
        val json: Map<String, Any?>
    )

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private val anyAdapter = Moshi.Builder().build().adapter(Any::class.java)
    private var server: HttpServer? = null

    /** Users (UserDto fields) by id; passwords kept apart so they never leave the server. */
    private val users = LinkedHashMap<String, Doc>()
    private val passwords = HashMap<String, String>()
    private val accessTokens = HashMap<String, String>()
    private val refreshTokens = HashMap<String, String>()
    /** Collections of JSON documents by name ("notes:<uid>" and "expenses:<uid>" per user), each keyed by id. */
    private val tables = HashMap<String, LinkedHashMap<String, Doc>>()
    private val media = HashMap<String, ByteArray>()
    /** The "agencyId" part sent with each clip, by clip id. */
    private val mediaAgencies = HashMap<String, String?>()
    /** Each authorised api/ call received, as "<uid> <METHOD> <path after api/>". */
    private val calls = HashSet<String>()

    /** Key field of each generic collection; null when the path id is the only key (no field in the body). */
    private val keys = mapOf(
        "agencies" to "id", "announcements" to "id", "panic" to "id", "pilgrims" to "uid",
        "invitations" to "code", "walkie" to "id", "notes" to "id", "expenses" to "id",
        "family/messages" to "id", "family/portal" to null, "logistics" to null
    )

    val baseUrl: String
        get() = "http://localhost:${server?.address?.port ?: port}/"

    fun start(): BackendStubServer {
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Adds an account without an invitation code (e.g. the first admin); returns its uid. */
    @Synchronized
    fun seedUser(
        email: String,
        password: String,
        fullName: String,
        role: String,
        agencyId: String = "",
        agencyName: String = ""
    ): String = addUser(email, password, fullName, role, agencyId, agencyName, "")

    /** Forgets every access token but keeps the refresh tokens, so clients must renew. */
    @Synchronized
    fun expireAccessTokens() = accessTokens.clear()

    /** The device tokens registered through api/devices. */
    @Synchronized
    fun deviceTokens(): List<String> = table("devices").keys.toList()

    /** The agency id that came with the clip served at [url], as the server read it. */
    @Synchronized
    fun clipAgency(url: String): String? = mediaAgencies[url.substringAfterLast('/').removeSuffix(".m4a")]

    /** Whether the user [uid] has sent [call] ("GET expenses"), so that a test can wait for a client's step. */
    @Synchronized
    fun hasReceived(uid: String, call: String) = "$uid $call" in calls

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes()
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
            }
            val isJson = !ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("multipart/")
            @Suppress("UNCHECKED_CAST")
            val json = if (isJson && body.isNotEmpty()) {
                norm(anyAdapter.fromJson(String(body, Charsets.UTF_8))) as Map<String, Any?>
            } else {
                emptyMap()
            }
            val segs = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
            route(Call(ex.requestMethod, segs, query, ex.requestHeaders, body, json))
        } catch (e: Exception) {
            fail(400, "Geçersiz istek: ${e.message}")
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun route(c: Call): Reply {
        val path = c.segs.joinToString("/")
        return when {
            c.segs.firstOrNull() == "api" -> api(c, c.segs.drop(1))
            c.method == "GET" && c.segs.size == 3 && path.startsWith("media/walkie/") ->
                media[c.segs[2].removeSuffix(".m4a")]?.let { Reply(200, it, "audio/mp4") }
                    ?: fail(404, "Ses kaydı bulunamadı.")
            c.method == "GET" && c.segs.size == 3 && path.startsWith("v1/timings/") -> timings(c)
            c.method == "POST" && c.segs.size == 3 && path.startsWith("v1beta/models/") &&
                path.endsWith(":generateContent") -> {
                val model = c.segs[2].substringBefore(':')
                val text = c.json.at("contents").at(0).at("parts").at(0).at("text") as? String ?: ""
                // The app puts its system instruction before "Hacı Sorusu: <question>"; a bare text is the question.
                val question = text.substringAfterLast("Hacı Sorusu: ")
                val part = mapOf("text" to answer(model, question))
                val content = mapOf("parts" to listOf(part), "role" to "model")
                json(200, mapOf("candidates" to listOf(mapOf("content" to content))))
            }
            c.method == "POST" && path == "v1/chat/completions" -> {
                val model = c.json["model"] as? String ?: ""
                val last = (c.json["messages"] as? List<*>)?.lastOrNull { it.at("role") == "user" }
                val question = last.at("content") as? String ?: ""
                val message = mapOf("role" to "assistant", "content" to answer(model, question))
                json(200, mapOf("choices" to listOf(mapOf("index" to 0, "message" to message))))
            }
            else -> fail(404, "Bulunamadı: /$path")
        }
    }

    // ── Backend API ───────────────────────────────────────────────────────

    private fun api(c: Call, s: List<String>): Reply {
        when ("${c.method} ${s.joinToString("/")}") {
            "POST auth/login" -> return login(c.json)
            "POST auth/register" -> return register(c.json)
            "POST auth/refresh" -> {
                val uid = refreshTokens[c.json.str("refreshToken")]
                    ?: return fail(401, "Oturum süresi doldu, lütfen tekrar giriş yapın.")
                return ok(mapOf("accessToken" to issue(accessTokens, uid)))
            }
        }
        val bearer = c.headers.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val uid = accessTokens[bearer] ?: return fail(401, "Yetkisiz erişim: geçerli bir oturum gerekli.")
        if (s.isEmpty()) return fail(404, "Bulunamadı.")
        calls += "$uid ${c.method} ${s.joinToString("/")}"
        // "family/messages" and "family/portal" are one resource name each.
        val (res, rest) = if (s[0] == "family" && s.size > 1) "family/${s[1]}" to s.drop(2) else s[0] to s.drop(1)
        return when {
            res == "auth" && rest == listOf("logout") && c.method == "POST" -> {
                refreshTokens.remove(c.json.str("refreshToken"))
                accessTokens.remove(bearer)
                ok(mapOf("message" to "Çıkış yapıldı."))
            }
            res == "auth" && rest == listOf("me") && c.method == "GET" -> ok(users.getValue(uid))
            res == "devices" && rest.isEmpty() && c.method == "POST" -> {
                val token = c.json.str("token").ifBlank { return fail(400, "Cihaz belirteci gerekli.") }
                table("devices")[token] =
                    linkedMapOf("token" to token, "platform" to c.json.str("platform"), "uid" to uid)
                ok(mapOf("registered" to true))
            }
            res == "media" && rest == listOf("walkie") && c.method == "POST" -> upload(c)
            res == "pilgrims" && rest.size == 2 && rest[1] == "location" && c.method == "PATCH" -> {
                val p = table("pilgrims")[rest[0]] ?: return fail(404, "Hacı bulunamadı.")
                val fields = listOf("lat" to "currentLat", "lng" to "currentLng", "batteryPercent" to "batteryPercent")
                fields.forEach { (from, to) -> c.json[from]?.let { p[to] = it } }
                ok(p)
            }
            res == "panic" && rest.size == 2 && rest[1] == "resolve" && c.method == "PATCH" -> {
                val alert = table("panic")[rest[0]] ?: return fail(404, "Acil durum kaydı bulunamadı.")
                alert["isResolved"] = true
                ok(alert)
            }
            res == "family/messages" && rest.size == 1 && c.method == "GET" ->
                ok(table(res).values.filter { it.str("pilgrimUid") == rest[0] })
            res in keys && rest.size <= 1 -> crud(c, res, rest.firstOrNull(), uid)
            else -> fail(404, "Bulunamadı: api/${s.joinToString("/")}")
        }
    }

    /** List (filtered by the query), create, read, upsert (PUT), merge (PATCH) and delete on one collection. */
    private fun crud(c: Call, res: String, id: String?, uid: String): Reply {
        val key = keys[res]
        val rows = table(if (res == "notes" || res == "expenses") "$res:$uid" else res)
        if (id == null) {
            return when (c.method) {
                "GET" -> ok(rows.values.filter { row ->
                    c.query.all { (k, v) -> v.isBlank() || row.str(if (k == "resolved") "isResolved" else k) == v }
                })
                "POST" -> {
                    val doc = LinkedHashMap(c.json)
                    val newId = doc.str(key ?: "").ifBlank {
                        if (res == "invitations") newCode() else UUID.randomUUID().toString()
                    }
                    if (key != null) doc[key] = newId
                    rows[newId] = doc
                    ok(doc)
                }
                else -> fail(405, "Desteklenmeyen istek.")
            }
        }
        return when (c.method) {
            "GET" -> rows[id]?.let { ok(it) } ?: fail(404, "Kayıt bulunamadı.")
            "PUT" -> {
                val doc = LinkedHashMap(c.json)
                if (key != null) doc[key] = id
                rows[id] = doc
                ok(doc)
            }
            "PATCH" -> rows[id]?.let { it.putAll(c.json); ok(it) } ?: fail(404, "Kayıt bulunamadı.")
            "DELETE" -> rows.remove(id)?.let { ok(mapOf("deleted" to id)) } ?: fail(404, "Kayıt bulunamadı.")
            else -> fail(405, "Desteklenmeyen istek.")
        }
    }

    private fun login(b: Map<String, Any?>): Reply {
        val user = findUser(b.str("email"))
        if (user == null || passwords[user.str("id")] != b.str("password")) {
            return fail(401, "E-posta veya şifre hatalı.")
        }
        val uid = user.str("id")
        val tokens = mapOf("accessToken" to issue(accessTokens, uid), "refreshToken" to issue(refreshTokens, uid))
        return ok(tokens + ("user" to user))
    }

    /** Needs an existing, active invitation code under its quota; counts the use and opens a pilgrim profile. */
    private fun register(b: Map<String, Any?>): Reply {
        val email = b.str("email").trim()
        val fullName = b.str("fullName").trim()
        if (email.isBlank() || b.str("password").isBlank() || fullName.isBlank()) {
            return fail(400, "E-posta, şifre ve ad soyad gerekli.")
        }
        if (findUser(email) != null) return fail(409, "Bu e-posta adresi zaten kayıtlı.")
        val entered = b.str("invitationCode").trim()
        val code = table("invitations").values.find { it.str("code").equals(entered, ignoreCase = true) }
            ?: return fail(404, "Geçersiz davet kodu.")
        if (code["isActive"] == false) return fail(400, "Bu davet kodu aktif değil.")
        val used = (code["usedCount"] as? Number)?.toInt() ?: 0
        if (used >= ((code["maxUses"] as? Number)?.toInt() ?: 50)) {
            return fail(400, "Bu davet kodunun kullanım hakkı dolmuş.")
        }
        code["usedCount"] = used + 1
        val agencyId = code.str("agencyId")
        val agencyName = code.str("agencyName")
        val uid = addUser(email, b.str("password"), fullName, "pilgrim", agencyId, agencyName, code.str("code"))
        table("pilgrims")[uid] = linkedMapOf(
            "uid" to uid, "fullName" to fullName, "agencyId" to agencyId, "agencyName" to agencyName,
            "groupName" to code.str("groupName"), "hotelMakkah" to code.str("hotelMakkah"),
            "hotelMadinah" to code.str("hotelMadinah"), "invitationCodeUsed" to code.str("code")
        )
        return ok(users.getValue(uid))
    }

    /** Multipart upload: keeps the "audio" part's bytes, and the "agencyId" part, and answers the URL that serves them back. */
    private fun upload(c: Call): Reply {
        val boundary = c.headers.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return fail(400, "Multipart gövde bekleniyor.")
        // ISO-8859-1 maps each byte to one char, so the file bytes survive the split unchanged.
        val parts = String(c.body, Charsets.ISO_8859_1).split("--$boundary")
        fun part(name: String) = parts.firstNotNullOfOrNull { part ->
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"$name\"")) null
            else part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        val audio = part("audio") ?: return fail(400, "Ses dosyası (audio) eksik.")
        val id = UUID.randomUUID().toString()
        media[id] = audio
        mediaAgencies[id] = part("agencyId")?.toString(Charsets.UTF_8)
        val host = c.headers.getFirst("Host") ?: "localhost:${server?.address?.port}"
        return ok(mapOf("url" to "http://$host/media/walkie/$id.m4a"))
    }

    // ── Aladhan and AI ────────────────────────────────────────────────────

    /** Umm al-Qura times of the asked day and place, in Aladhan's shape ("05:17 (+03)"). */
    private fun timings(c: Call): Reply {
        val epoch = c.segs[2].toLongOrNull()
        val lat = c.query["latitude"]?.toDoubleOrNull()
        val lng = c.query["longitude"]?.toDoubleOrNull()
        if (epoch == null || lat == null || lng == null) {
            val error = mapOf("code" to 400, "status" to "BAD_REQUEST", "data" to "Tarih, enlem ve boylam gerekli.")
            return json(400, error)
        }
        // No time-zone database lookup here: the place's zone is taken as round(longitude / 15) hours from UTC.
        val hours = (lng / 15).roundToInt()
        val offset = ZoneOffset.ofHours(hours)
        val day = Instant.ofEpochSecond(epoch).atOffset(offset).toLocalDate()
        val times = PrayerTimes(
            Coordinates(lat, lng),
            DateComponents(day.year, day.monthValue, day.dayOfMonth),
            CalculationMethod.UMM_AL_QURA.parameters
        )
        val hhmm = DateTimeFormatter.ofPattern("HH:mm")
        val zone = "(%s%02d)".format(if (hours < 0) "-" else "+", abs(hours))
        fun fmt(d: Date) = "${d.toInstant().atOffset(offset).format(hhmm)} $zone"
        val data = mapOf(
            "Fajr" to fmt(times.fajr), "Sunrise" to fmt(times.sunrise), "Dhuhr" to fmt(times.dhuhr),
            "Asr" to fmt(times.asr), "Maghrib" to fmt(times.maghrib), "Isha" to fmt(times.isha)
        )
        return json(200, mapOf("code" to 200, "status" to "OK", "data" to mapOf("timings" to data)))
    }

    private fun answer(model: String, question: String): String =
        "Mürşid AI ($model): \"${question.trim()}\" sorunuz için kısa cevabım: Muhterem Hacım, bu konuyu " +
            "kafile rehberinize de danışınız; Diyanet'in Hac ilmihali en güvenilir kaynaktır."

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun addUser(
        email: String,
        password: String,
        fullName: String,
        role: String,
        agencyId: String,
        agencyName: String,
        code: String
    ): String {
        val uid = UUID.randomUUID().toString()
        users[uid] = linkedMapOf(
            "id" to uid, "email" to email.trim(), "fullName" to fullName, "role" to role, "agencyId" to agencyId,
            "agencyName" to agencyName, "hajjiId" to "", "invitationCode" to code, "phone" to "", "passportNo" to "",
            "roomNo" to "", "bloodType" to "", "isActive" to true
        )
        passwords[uid] = password
        return uid
    }

    private fun findUser(email: String): Doc? =
        users.values.find { it.str("email").equals(email.trim(), ignoreCase = true) }

    private fun issue(tokens: MutableMap<String, String>, uid: String): String =
        UUID.randomUUID().toString().also { tokens[it] = uid }

    private fun newCode(): String = UUID.randomUUID().toString().replace("-", "").take(8).uppercase()

    private fun table(name: String) = tables.getOrPut(name) { LinkedHashMap() }

    private fun ok(data: Any?) = json(200, mapOf("success" to true, "data" to data))

    private fun fail(status: Int, error: String) = json(status, mapOf("success" to false, "error" to error))

    private fun json(status: Int, value: Any) = Reply(status, anyAdapter.toJson(value).toByteArray(Charsets.UTF_8))

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun Map<String, Any?>.str(key: String): String = this[key]?.toString() ?: ""

    private fun Any?.at(key: Any): Any? = when (this) {
        is Map<*, *> -> this[key]
        is List<*> -> getOrNull(key as Int)
        else -> null
    }

    /** Moshi reads every JSON number as Double; whole ones are kept as Long so they go back out as "5", not "5.0". */
    private fun norm(v: Any?): Any? = when (v) {
        is Map<*, *> -> v.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key as String to norm(it.value) }
        is List<*> -> v.map { norm(it) }
        is Double -> if (v % 1.0 == 0.0 && abs(v) < 1e15) v.toLong() else v
        else -> v
    }
}

/** Starts the stand-in on the given port (default 8080), with no accounts, and serves until killed. */
fun main(args: Array<String>) {
    val server = BackendStubServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println(server.baseUrl)
    Thread.currentThread().join()
}
