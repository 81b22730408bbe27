// Stand-in for the server's «Спросить дом» answers: a question thread whose answers are plain
// stand-ins computed from the property's own records — the equipment, works, incidents, notes and
// documents (with the text read from their files) whose words match the question, given as the
// answer's lines and numbered sources; no_data when nothing matches; a safety warning (call 112)
// when the question names gas, sparks, smoke or flooding. An answer is pending until the thread has
// been polled once, then done.
package tech.dorvinix.dpp.stub

import java.time.OffsetDateTime
import java.util.UUID
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.AskAccepted
import tech.dorvinix.dpp.api.model.AskContinue
import tech.dorvinix.dpp.api.model.AskHelp
import tech.dorvinix.dpp.api.model.AskLine
import tech.dorvinix.dpp.api.model.AskRequest
import tech.dorvinix.dpp.api.model.AskSave
import tech.dorvinix.dpp.api.model.Error

class AskTurnRec(val number: Long, val question: String, val askedAt: OffsetDateTime = now()) {
    var answer: Wire.AskTurnAnswer? = null
    /** Polls seen while pending: the answer is given on the poll after the first. */
    var polls: Int = 0
    var savedNoteId: UUID? = null
}

class AskRec(val id: UUID, val propertyId: UUID, val assetId: UUID?) {
    val turns = mutableListOf<AskTurnRec>()
    var closed = false
    val pending: Boolean get() = turns.lastOrNull()?.answer == null && turns.isNotEmpty()
}

private const val ASK_LINES = 6
private const val ASK_TURNS = 20
private const val QUESTION_MAX = 500

// ── recall: the records whose words match ────────────────────────────────────

/** A record that matches a question: what kind it is, its title, the line to show and how well it matched. */
class Found(
    val kind: String, val kindTitle: String, val title: String, val line: String, val score: Double,
    val at: java.time.LocalDate?, val assetId: UUID? = null, val origin: String? = null,
)

private class Candidate(
    val kind: String, val kindTitle: String, val title: String, val hay: String, val at: java.time.LocalDate?,
    val assetId: UUID?, val origin: String?, val line: (Map<String, Double>) -> String,
)

/**
 * The property's records that share words with [text], best first. A word found in few records
 * weighs more than one found in many (so «давление» outranks «котёл» in a house with one boiler and
 * much history about it); records of [assetId] count a bit more; weak matches under half the best
 * score are dropped.
 */
fun Prop.recall(text: String, assetId: UUID? = null): List<Found> {
    val tokens = words(text).distinct()
    if (tokens.isEmpty()) return emptyList()
    val all = mutableListOf<Candidate>()
    fun add(kind: String, kindTitle: String, title: String, hay: List<String?>, at: java.time.LocalDate?, asset: UUID?,
            origin: String? = null, line: (Map<String, Double>) -> String) {
        all += Candidate(kind, kindTitle, title, hay.filterNotNull().joinToString(" "), at, asset, origin, line)
    }
    for (a in liveAssets()) {
        val facts = listOfNotNull(kindTitle(a.kind), listOfNotNull(a.manufacturer, a.model).joinToString(" ").ifBlank { null },
            a.serial?.let { "с/н $it" }, placeText(a.locationId)?.let { "стоит: $it" },
            parsePartial(a.installed)?.let { (d, p) -> "установлен ${partialText(d, p)}" }, a.warrantyUntil?.let { "гарантия до ${it.shown()}" })
        add("asset", "Оборудование", a.title, listOf(a.title, kindTitle(a.kind), a.manufacturer, a.model, a.serial, placeText(a.locationId)),
            null, a.id) { "«${a.title}»: ${facts.joinToString(", ")}." }
    }
    for (w in works.values) {
        val on = liveRef(w.assetId)?.title
        add("work", "Работа", "${w.kindTitle} ${partialText(w.performed, w.precision)}",
            listOf(w.kindTitle, w.description, w.contractor, on, w.assetId?.let { assets[it] }?.let { kindTitle(it.kind) }), w.performed, w.assetId) {
            "${partialText(w.performed, w.precision)} — ${w.kindTitle}" + (on?.let { " («$it»)" } ?: "") +
                (w.description?.let { ": $it" } ?: "") +
                listOfNotNull(w.contractor, w.cost?.let { "$it ₽" }).joinToString(", ").let { if (it.isBlank()) "" else " ($it)" } + "."
        }
    }
    for (i in incidents.values) {
        val on = liveRef(i.assetId)?.title
        add("incident", "Случай", i.title, listOf(i.title, i.description, i.resolution, i.causeText, on), i.occurred, i.assetId) {
            "${partialText(i.occurred, i.precision)} — случай «${i.title}»" + (on?.let { " с «$it»" } ?: "") +
                (i.outcome()?.let { o -> ". Исход: ${o.resolution}" + (o.causeText?.let { "; причина: $it" } ?: "") } ?: ". Ещё не закрыт") + "."
        }
    }
    for (n in notes.values) {
        add("note", "Важно знать", n.title, listOf(n.title, n.body, liveRef(n.assetId)?.title, placeText(n.locationId)),
            n.createdAt.toLocalDate(), n.assetId) { n.title + (n.body?.let { ": $it" } ?: "") + "." }
    }
    for (d in documents.values) {
        add("document", documentTypeTitle(d.type), d.title,
            listOf(d.title, documentTypeTitle(d.type), d.vendor, d.manufacturer, d.model, d.text, liveRef(d.assetId)?.title),
            d.issued ?: d.createdAt.toLocalDate(), d.assetId, "uploaded") { weights ->
            val quote = matchingLines(weights, d.text, 1).firstOrNull()
            "${documentTypeTitle(d.type)} «${d.title}»" + (quote?.let { ": «$it»" } ?: (d.validUntil?.let { ", действует до ${it.shown()}" } ?: "")) + "."
        }
    }
    val n = all.size.toDouble()
    val weights = tokens.associateWith { t ->
        val df = all.count { c -> words(c.hay).any { sameWord(t, it) } }
        if (df == 0) 0.0 else kotlin.math.ln(1 + n / df)
    }.filterValues { it > 0 }
    if (weights.isEmpty()) return emptyList()
    val scored = all.mapNotNull { c ->
        val w = weighed(weights, c.hay)
        if (w > 0) c to w + if (c.assetId != null && c.assetId == assetId) 0.5 else 0.0 else null
    }
    val best = scored.maxOfOrNull { it.second } ?: return emptyList()
    return scored.filter { it.second >= best / 2 }
        // A line whose record text already ends in «.» keeps one full stop.
        .map { (c, score) -> Found(c.kind, c.kindTitle, c.title, c.line(weights).replace(Regex("\\.\\.$"), "."), score, c.at, c.assetId, c.origin) }
        .sortedWith(compareByDescending<Found> { it.score }.thenByDescending { it.at })
}

fun List<Found>.sources(): List<Wire.AskSource> =
    mapIndexed { i, f -> Wire.AskSource(f.kind, f.title, f.origin, i + 1, f.kindTitle) }

// ── hazards ──────────────────────────────────────────────────────────────────

/** A danger a text names: gas, sparks, smoke or flooding, with the warning to show. */
fun hazardIn(text: String): Wire.AskWarning? {
    val ws = fold(text).split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
    fun any(vararg starts: String) = ws.any { w -> starts.any { w.startsWith(it) } }
    val (cls, title, actions) = when {
        ws.any { it in setOf("газ", "газа", "газом", "газу", "gas") } || any("утечк") && any("газ") -> Triple(
            "gas", "Похоже на утечку газа: это опасно для жизни",
            listOf("Не включайте и не выключайте свет и приборы, не зажигайте огонь", "Перекройте газовый кран, если до него безопасно дотянуться",
                "Откройте окна и выйдите из дома", "Позвоните 112 или в газовую службу 104 уже с улицы"),
        )
        any("искр", "spark", "коротит", "замыкан") || (any("бьет", "бьется", "удар") && any("ток")) -> Triple(
            "sparks", "Искрит или бьёт током: не трогайте прибор",
            listOf("Не касайтесь прибора, розетки и проводов", "Отключите автомат или вводной выключатель в щите, если к нему можно подойти безопасно",
                "Если появился дым или огонь — выходите и звоните 112"),
        )
        any("дым", "задымл", "smoke", "пожар", "горим") || ws.any { it in setOf("гарь", "гари", "гарью", "fire") } -> Triple(
            "smoke", "Дым — возможен пожар",
            listOf("Выйдите из дома и закройте за собой двери", "Позвоните 112", "Не возвращайтесь за вещами"),
        )
        any("затоп", "потоп", "flood", "прорвал", "заливает", "залило") -> Triple(
            "flooding", "Затопление: сначала остановите воду и обезопасьте электричество",
            listOf("Перекройте воду на вводе", "Не трогайте мокрые розетки и приборы; обесточьте помещение в щите, если щит сухой",
                "Позвоните в аварийную службу или 112, если воду не остановить"),
        )
        else -> return null
    }
    return Wire.AskWarning("danger", title, cls, actions, "112")
}

// ── answers ──────────────────────────────────────────────────────────────────

private fun Prop.answer(thread: AskRec, turn: AskTurnRec): Wire.AskTurnAnswer {
    val pending = drafts.values.count { it.state == "open" }
    val hazard = hazardIn(turn.question)
    var found = recall(turn.question, thread.assetId)
    // A follow-up like «а когда его меняли?» leans on the question before it.
    if (found.isEmpty() && thread.turns.size > 1) {
        val before = thread.turns[thread.turns.indexOf(turn) - 1].question
        found = recall("$before ${turn.question}", thread.assetId)
    }
    val shown = found.take(ASK_LINES)
    val sources = shown.sources()
    val lines = shown.mapIndexed { i, f -> AskLine("${f.line} [${i + 1}]") }
    val save = { text: String ->
        AskSave(turn.question.trim().trimEnd('?').take(80), text,
            (thread.assetId ?: shown.firstOrNull { it.kind == "asset" }?.assetId)?.toString(), "ask", turn.number)
    }
    return when {
        hazard != null -> {
            thread.closed = true
            val used = shown.filter { it.kind == "note" || it.kind == "asset" }.take(3)
            val plain = listOf("Сначала безопасность: ${hazard.text.replaceFirstChar { it.lowercase() }}.") + used.map { it.line }
            Wire.AskTurnAnswer("hazard", plain.map { AskLine(it) }, false, used.sources(), now(), warning = hazard)
        }
        words(turn.question).isEmpty() -> Wire.AskTurnAnswer(
            "unclear", listOf(AskLine("Не понял, о чём вопрос.")), false, emptyList(), now(),
            unclear = "О каком устройстве, месте или работе речь? Назовите его словами.",
        )
        found.isEmpty() -> Wire.AskTurnAnswer(
            "no_data", listOf(AskLine("В памяти дома об этом пока ничего не записано.")), false, emptyList(), now(),
            help = AskHelp(pending),
        )
        else -> Wire.AskTurnAnswer(
            "answered", lines, found.size > shown.size, sources, now(),
            unclear = if (thread.assetId == null && shown.count { it.kind == "asset" } > 1) "Подошло несколько устройств — уточните, о каком речь." else null,
            save = save(shown.joinToString("\n") { it.line }),
        )
    }
}

/** The thread as the app reads it; the pending answer is worked out on the second poll. */
private fun Prop.threadWire(t: AskRec): Wire.AskThread {
    val last = t.turns.lastOrNull()
    if (last != null && last.answer == null) {
        if (last.polls++ >= 1) last.answer = answer(t, last)
    }
    val turns = t.turns.map { turn ->
        Wire.AskTurn(turn.question, turn.askedAt, turn.answer?.copy(savedNoteId = turn.savedNoteId?.takeIf { it in notes }?.toString()))
    }
    return Wire.AskThread(
        t.id.toString(), id.toString(), t.pending, t.closed, retry = !t.pending && !t.closed && t.turns.isNotEmpty(),
        turns, t.assetId?.toString(), POLL_MS.takeIf { t.pending },
    )
}

private fun checkQuestion(q: String) {
    if (q.isBlank()) invalid(mapOf("question" to "Напишите вопрос"))
    if (q.trim().length > QUESTION_MAX) invalid(mapOf("question" to "Не длиннее $QUESTION_MAX знаков"))
}

/** The thread `{id}` among the signed-in account's properties, with its property. */
private fun Call.askOf(): Pair<Prop, AskRec> {
    val id = id("id")
    return account.properties.values.firstNotNullOfOrNull { p -> p.asks[id]?.let { p to it } } ?: notFound("Разговор не найден")
}

fun Routes.asks() {
    post("properties/{p}/asks") {
        val prop = property
        val req = json<AskRequest>()
        checkQuestion(req.question)
        val asset = req.assetId?.let { prop.assetField(it.toString(), "asset_id", mutableMapOf()) ?: invalid(mapOf("asset_id" to "Этой карточки больше нет")) }
        val t = AskRec(newId(), prop.id, asset?.id)
        t.turns += AskTurnRec(++prop.turnSeq, req.question.trim())
        prop.asks[t.id] = t
        ok(AskAccepted(t.id), 202)
    }

    post("asks/{id}/messages") {
        val (prop, t) = askOf()
        val req = json<AskContinue>()
        checkQuestion(req.question)
        if (t.closed) conflict(Error.Code.conflict, "Разговор закрыт", "Разговор остановлен предупреждением — задайте новый вопрос.")
        if (t.pending) conflict(Error.Code.conflict, "Ответ ещё готовится", "Предыдущий ответ ещё готовится — дождитесь его.")
        // Not a 409: the app reads a 409 on a known thread as a turn that may already be recorded.
        if (t.turns.size >= ASK_TURNS) throw Fail(422, Error.Code.limit, "Разговор длинный", detail = "В этом разговоре уже $ASK_TURNS вопросов — начните новый.")
        t.turns += AskTurnRec(++prop.turnSeq, req.question.trim())
        ok(AskAccepted(t.id), 202)
    }

    post("asks/{id}/retry") {
        val (_, t) = askOf()
        if (t.closed) conflict(Error.Code.conflict, "Разговор закрыт", "Разговор остановлен предупреждением — задайте новый вопрос.")
        if (t.pending) conflict(Error.Code.conflict, "Ответ ещё готовится", "Ответ ещё готовится — дождитесь его.")
        val last = t.turns.last()
        last.answer = null
        last.polls = 0
        ok(AskAccepted(t.id), 202)
    }

    get("asks/{id}") {
        val (prop, t) = askOf()
        ok(prop.threadWire(t))
    }
}
