// Stand-in for the dpp REST server's HTTP front: routing under /api/v1/, client-version gate,
// Bearer auth and the JSON error envelope the app's ApiFailure.from reads.
package tech.dorvinix.dpp.stub

import com.sun.net.httpserver.HttpExchange
import java.io.OutputStream
import java.net.URLDecoder
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.serialization.encodeToString
import tech.dorvinix.dpp.api.MAX_FILE_BYTES
import tech.dorvinix.dpp.api.apiJson
import tech.dorvinix.dpp.api.model.EmailSuggestion
import tech.dorvinix.dpp.api.model.Error
import tech.dorvinix.dpp.api.model.MergeTarget

/** A failure a handler throws; the server answers it as the app's error envelope. */
class Fail(
    val status: Int,
    val code: Error.Code,
    val title: String,
    val detail: String? = null,
    val fields: Map<String, String>? = null,
    val retryAfterMs: Long? = null,
    val downloadUrl: String? = null,
    val merge: MergeTarget? = null,
    val suggestion: EmailSuggestion? = null,
) : RuntimeException(title) {
    fun json(): String = apiJson.encodeToString(
        Error(
            type = "https://dpp.example.org/errors/${code.value}", title = title, status = status, code = code,
            detail = detail, fields = fields, retryAfterMs = retryAfterMs, downloadUrl = downloadUrl,
            merge = merge, suggestion = suggestion,
        ),
    )
}

fun notFound(what: String = "Не найдено"): Nothing = throw Fail(404, Error.Code.not_found, what)
fun invalid(fields: Map<String, String>, title: String = "Проверьте поля"): Nothing =
    throw Fail(422, Error.Code.invalid, title, detail = fields.values.first(), fields = fields)
fun conflict(code: Error.Code, title: String, detail: String? = null): Nothing =
    throw Fail(409, code, title, detail = detail ?: title)

/** What a handler answers. */
class Reply(val status: Int, val type: String?, val body: ByteArray)

fun jsonReply(text: String, status: Int = 200) = Reply(status, "application/json; charset=utf-8", text.toByteArray())
inline fun <reified T> ok(value: T, status: Int = 200): Reply = jsonReply(apiJson.encodeToString(value), status)
fun noContent() = Reply(204, null, ByteArray(0))
fun bytesReply(type: String, bytes: ByteArray) = Reply(200, type, bytes)

/** One request as a handler sees it: path parameters, query, body, the signed-in account. */
class Call(val ex: HttpExchange, val params: Map<String, String>, val server: StubServer) {
    val store: Store get() = server.store
    /** The request body, read up to one byte over the upload limit (the rest is drained and dropped). */
    val body: ByteArray by lazy {
        ex.requestBody.readNBytes((MAX_FILE_BYTES + 1).toInt()).also { ex.requestBody.transferTo(OutputStream.nullOutputStream()) }
    }
    val query: Map<String, String> by lazy {
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('='); val v = it.substringAfter('=', "")
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }
    }
    var token: String? = null
    private var acc: Account? = null
    /** The signed-in account (the route was registered with auth). */
    val account: Account get() = acc ?: throw Fail(401, Error.Code.unauthorized, "Войдите снова")
    internal fun signIn(a: Account) { acc = a }

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun id(name: String): UUID = uuidOrNull(params.getValue(name)) ?: notFound()
    fun text(): String = body.decodeToString()

    /** The JSON body decoded with the app's own model class; a malformed body is a 422. */
    inline fun <reified T> json(): T = try {
        apiJson.decodeFromString<T>(text().ifBlank { "{}" })
    } catch (e: IllegalArgumentException) {
        throw Fail(422, Error.Code.invalid, "Запрос не разобран", detail = e.message?.take(200))
    }

    /** The property `{p}` of the signed-in account. */
    val property: Prop get() = account.properties[id("p")] ?: notFound("Объект не найден")
}

typealias Handler = Call.() -> Reply

private class Route(val method: String, val parts: List<String>, val auth: Boolean, val handler: Handler)

/**
 * The routing table. A pattern without a leading slash lives under /api/v1/ ("properties/{p}/assets/{a}");
 * one with a leading slash is an absolute path ("/app/latest.json"). `{x}` matches one segment.
 */
class Routes {
    private val routes = mutableListOf<Route>()

    fun add(method: String, pattern: String, auth: Boolean = true, handler: Handler) {
        val full = if (pattern.startsWith("/")) pattern else "/api/v1/$pattern"
        routes += Route(method, full.trim('/').split('/'), auth, handler)
        // Literal segments win over parameters ("assets/{a}" vs "assets/merge"): the most literal routes come first.
        routes.sortByDescending { rt -> rt.parts.count { !it.startsWith("{") } }
    }
    fun get(pattern: String, auth: Boolean = true, handler: Handler) = add("GET", pattern, auth, handler)
    fun post(pattern: String, auth: Boolean = true, handler: Handler) = add("POST", pattern, auth, handler)
    fun patch(pattern: String, auth: Boolean = true, handler: Handler) = add("PATCH", pattern, auth, handler)
    fun delete(pattern: String, auth: Boolean = true, handler: Handler) = add("DELETE", pattern, auth, handler)

    /** Finds the route; a known path with another method is 405, an unknown one 404. */
    private fun find(method: String, path: String): Pair<Route, Map<String, String>>? {
        val segs = path.trim('/').split('/')
        var pathKnown = false
        for (r in routes) {
            if (r.parts.size != segs.size) continue
            val params = HashMap<String, String>()
            val match = r.parts.indices.all { i ->
                val p = r.parts[i]
                if (p.startsWith("{")) { params[p.trim('{', '}')] = URLDecoder.decode(segs[i], Charsets.UTF_8); true }
                else p == segs[i]
            }
            if (!match) continue
            pathKnown = true
            if (r.method == method) return r to params
        }
        if (pathKnown) throw Fail(405, Error.Code.invalid, "Метод не поддерживается")
        return null
    }

    internal fun handle(server: StubServer, ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.rawPath
            val (route, params) = find(ex.requestMethod, path) ?: notFound("Нет такого адреса")
            val call = Call(ex, params, server)
            if (path.startsWith("/api/v1/")) server.checkVersion(call)
            call.body // read before taking the store, so a slow upload holds up no one
            synchronized(server.store) {
                if (route.auth) server.authenticate(call)
                route.handler(call)
            }
        } catch (f: Fail) {
            Reply(f.status, "application/problem+json; charset=utf-8", f.json().toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, "application/problem+json; charset=utf-8",
                Fail(500, Error.Code.internal, "Внутренняя ошибка", detail = e.toString()).json().toByteArray())
        }
        try {
            if (reply.type != null) ex.responseHeaders.set("Content-Type", reply.type)
            val empty = reply.body.isEmpty()
            ex.sendResponseHeaders(reply.status, if (empty) -1 else reply.body.size.toLong())
            if (!empty) ex.responseBody.use { it.write(reply.body) }
        } finally {
            ex.close()
        }
    }
}

// ── small shared helpers ─────────────────────────────────────────────────────

fun newId(): UUID = UUID.randomUUID()
fun uuidOrNull(s: String?): UUID? = try {
    s?.let { UUID.fromString(it) }?.takeIf { it.toString() == s.lowercase() }
} catch (_: IllegalArgumentException) { null }
fun now(): OffsetDateTime = OffsetDateTime.now(ZoneOffset.UTC).withNano(0)
fun today(): LocalDate = LocalDate.now(ZoneOffset.UTC)
fun LocalDate.atStart(): OffsetDateTime = atStartOfDay().atOffset(ZoneOffset.UTC)

/** Case- and ё-insensitive form for matching and search. */
fun fold(s: String): String = s.lowercase().replace('ё', 'е').trim()

/** Parses a plain day `YYYY-MM-DD` (also `D.M.YYYY`), or null when it is not a real day. */
fun parseDay(s: String?): LocalDate? {
    val t = s?.trim().orEmpty()
    if (t.isEmpty()) return null
    return try {
        if ('.' in t) {
            val (d, m, y) = t.split('.').map { it.toInt() }
            LocalDate.of(y, m, d)
        } else LocalDate.parse(t)
    } catch (_: Exception) { null }
}

/** Title helper: trims, null when blank. */
fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/**
 * A write keyed by the app's client_event_id: a repeat of the same key gets the first answer again
 * instead of doing the work twice.
 */
fun Call.once(key: UUID?, block: () -> Reply): Reply {
    if (key == null) return block()
    account.replies[key]?.let { return it }
    return block().also { if (it.status in 200..299) account.replies[key] = it }
}

/** The scheme and host the app reached us by, for absolute links (manual sources, web pages). */
val Call.origin: String get() = "http://" + (header("Host") ?: "127.0.0.1:${server.port}")

/**
 * A partial day as people type it: "2019" (year), "05.2019" or "2019-05" (month), "17.05.2019" or
 * "2019-05-17" (day). Returns the first day it covers with its precision, or null when it is no date.
 */
fun parsePartial(s: String?): Pair<LocalDate, String>? {
    val t = s?.trim().orEmpty()
    return try {
        when {
            Regex("""\d{4}""").matches(t) -> LocalDate.of(t.toInt(), 1, 1) to "year"
            Regex("""\d{1,2}\.\d{4}""").matches(t) -> t.split('.').let { LocalDate.of(it[1].toInt(), it[0].toInt(), 1) } to "month"
            Regex("""\d{4}-\d{2}""").matches(t) -> t.split('-').let { LocalDate.of(it[0].toInt(), it[1].toInt(), 1) } to "month"
            Regex("""\d{1,2}\.\d{1,2}\.\d{4}|\d{4}-\d{2}-\d{2}""").matches(t) -> parseDay(t)?.let { it to "day" }
            else -> null
        }
    } catch (_: Exception) { null }
}

fun partialWire(day: LocalDate, precision: String) = tech.dorvinix.dpp.api.Wire.PartialDate(day.atStart(), precision)

/** A day shown to people: 17.05.2024. */
fun LocalDate.shown(): String = "%02d.%02d.%d".format(dayOfMonth, monthValue, year)
