// Stand-in for the server's links for a technician: the form for an incident or an equipment card
// (the blocks the link can show, computed from the records, and how long it stays open), issuing a
// link (its address is shown once: `/s/<random token>` on this server), replacing and revoking it,
// and the page itself — plain HTML of the chosen blocks while the link is live, 410 once revoked or
// expired.
package tech.dorvinix.dpp.stub

import java.security.SecureRandom
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.Error
import tech.dorvinix.dpp.api.model.Option
import tech.dorvinix.dpp.api.model.ShareBlockChoice
import tech.dorvinix.dpp.api.model.ShareCreate

class ShareRec(
    val id: UUID,
    /** incident or asset. */
    val scope: String,
    val scopeId: UUID,
    val blocks: List<String>,
    val question: String?,
    val ttlDays: Int,
    val token: String,
    val until: OffsetDateTime,
    val createdAt: OffsetDateTime = now(),
) {
    var revokedAt: OffsetDateTime? = null

    fun state(): String = when {
        revokedAt != null -> "revoked"
        !until.isAfter(now()) -> "expired"
        else -> "live"
    }
}

private val random = SecureRandom()
private val ttlOptions = listOf(Option("1", "Сутки"), Option("3", "Три дня"), Option("7", "Неделю"), Option("30", "Месяц"))
private const val TTL_DEFAULT = 7

/** One block a link can show: its heading and lines, computed now from the records. */
private class Block(val value: String, val label: String, val lines: List<String>, val byDefault: Boolean = true)

private fun Prop.assetLines(a: AssetRec): List<String> = listOfNotNull(
    "${kindTitle(a.kind)}: ${a.title}",
    listOfNotNull(a.manufacturer, a.model).joinToString(" ").takeIf { it.isNotBlank() }?.let { "Производитель и модель: $it" },
    a.serial?.let { "Серийный номер: $it" },
    parsePartial(a.installed)?.let { (d, p) -> "Установлено: ${partialText(d, p)}" },
    a.warrantyUntil?.let { "Гарантия до ${it.shown()}" },
    placeText(a.locationId)?.let { "Где стоит: $it" },
)

private fun Prop.workLines(assetId: UUID): List<String> = works.values.filter { it.assetId == assetId }.sortedByDescending { it.performed }
    .map { w -> listOfNotNull(partialText(w.performed, w.precision) + " — " + w.kindTitle, w.description, w.contractor, w.cost?.let { "$it ₽" }).joinToString(", ") }

private fun Prop.incidentLines(assetId: UUID, except: UUID? = null): List<String> =
    incidents.values.filter { it.assetId == assetId && it.id != except }.sortedByDescending { it.occurred }.map { i ->
        "${partialText(i.occurred, i.precision)} — ${i.title}" + (i.outcome()?.let { o -> ". Исход: ${o.resolution}" + (o.causeText?.let { "; причина: $it" } ?: "") } ?: ". Не закрыт")
    }

private fun Prop.documentLines(assetId: UUID): List<String> = documents.values.filter { it.assetId == assetId }
    .map { d -> "${documentTypeTitle(d.type)}: ${d.title}" + (d.validUntil?.let { ", действует до ${it.shown()}" } ?: "") }

private fun Prop.blocks(scope: String, scopeId: UUID): List<Block> {
    if (scope == "incident") {
        val i = incidents[scopeId] ?: return emptyList()
        val a = i.assetId?.let { assets[it] }
        return listOf(
            Block("incident", "Что случилось", listOfNotNull(
                "${partialText(i.occurred, i.precision)} — ${i.title}", placeText(i.locationId)?.let { "Где: $it" }, i.description,
            )),
            Block("outcome", "Чем кончилось", i.outcome()?.let { o ->
                listOfNotNull(o.resolution, "Причина: ${o.causeTitle}" + (o.causeText?.let { " — $it" } ?: ""))
            }.orEmpty()),
            Block("asset", "Оборудование", a?.let { assetLines(it) }.orEmpty()),
            Block("works", "Работы по оборудованию", a?.let { workLines(it.id) }.orEmpty()),
            Block("incidents", "Прошлые случаи с ним", a?.let { incidentLines(it.id, i.id) }.orEmpty()),
            Block("documents", "Документы", a?.let { documentLines(it.id) }.orEmpty()),
        )
    }
    val a = assets[scopeId] ?: return emptyList()
    return listOf(
        Block("asset", "Сведения", assetLines(a)),
        Block("works", "История работ", workLines(a.id)),
        Block("incidents", "Случаи", incidentLines(a.id)),
        Block("documents", "Документы", documentLines(a.id)),
        Block("reminders", "Напоминания", reminders.values.filter { it.assetId == a.id && it.enabled }.sortedBy { it.due }
            .map { "${it.title} — до ${it.due.shown()}" + (it.intervalMonths?.let { m -> ", ${fold(intervalLabel(m))}" } ?: "") }, byDefault = false),
        Block("notes", "Важно знать", notes.values.filter { it.assetId == a.id }.map { n -> n.title + (n.body?.let { ": $it" } ?: "") }, byDefault = false),
    )
}

/** Blocks that list records (the rest are facts of one record). */
private val listBlocks = setOf("works", "incidents", "documents", "reminders", "notes")

private fun count(n: Int) = when {
    n % 10 == 1 && n % 100 != 11 -> "$n запись"
    n % 10 in 2..4 && n % 100 !in 12..14 -> "$n записи"
    else -> "$n записей"
}

private fun Prop.scopeTitle(scope: String, scopeId: UUID): String =
    if (scope == "incident") incidents[scopeId]?.title ?: "Случай" else assets[scopeId]?.title ?: "Оборудование"

private fun untilLabel(t: OffsetDateTime) = "${t.toLocalDate().shown()}, %02d:%02d UTC".format(t.hour, t.minute)

fun Prop.shareWire(s: ShareRec): Wire.Share {
    val state = s.state()
    val what = scopeTitle(s.scope, s.scopeId)
    val labels = blocks(s.scope, s.scopeId).associate { it.value to it.label }
    val title = when (state) {
        "live" -> "Ссылка для мастера: «$what»"
        "revoked" -> "Прошлая ссылка отозвана ${s.revokedAt!!.toLocalDate().shown()}"
        else -> "Срок прошлой ссылки истёк ${s.until.toLocalDate().shown()}"
    }
    val lead = "Мастер видит: " + s.blocks.map { labels[it] ?: it }.joinToString(", ").lowercase() + "." +
        (s.question?.let { " Вопрос мастеру: «$it»" } ?: "")
    return Wire.Share(s.id.toString(), s.scope, state, title, lead, s.until, untilLabel(s.until), s.blocks, s.question, s.ttlDays)
}

private fun Call.shareScope(prop: Prop, scope: String): UUID = when (scope) {
    "incident" -> (prop.incidents[id("i")] ?: notFound("Случай не найден")).id
    else -> liveAsset(prop).id
}

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private fun page(status: Int, title: String, body: String) = Reply(
    status, "text/html; charset=utf-8",
    ("<!doctype html><html lang=\"ru\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">" +
        "<title>${esc(title)}</title></head><body><h1>${esc(title)}</h1>$body</body></html>").toByteArray(),
)

fun Routes.shares() {
    for ((scope, path) in listOf("incident" to "properties/{p}/incidents/{i}/share", "asset" to "properties/{p}/assets/{a}/share")) {
        get(path) {
            val prop = property
            val scopeId = shareScope(prop, scope)
            val blocks = prop.blocks(scope, scopeId).map { b ->
                val meta = when {
                    b.lines.isEmpty() -> "Пока пусто"
                    b.value in listBlocks -> count(b.lines.size) + ", последняя: " + b.lines.first().take(80)
                    else -> b.lines.joinToString(" · ").take(100)
                }
                ShareBlockChoice(b.value, b.label, meta,
                    empty = b.lines.isEmpty(), checked = b.byDefault && b.lines.isNotEmpty())
            }
            val last = prop.shares.values.filter { it.scope == scope && it.scopeId == scopeId }.lastOrNull()
            ok(Wire.ShareForm(blocks, ttlOptions, TTL_DEFAULT, last?.let { prop.shareWire(it) }))
        }

        post(path) {
            val prop = property
            val scopeId = shareScope(prop, scope)
            val req = json<ShareCreate>()
            val blocks = prop.blocks(scope, scopeId)
            val errors = mutableMapOf<String, String>()
            if (req.shareBlocks.isEmpty()) errors["share_blocks"] = "Отметьте, что увидит мастер"
            else if (req.shareBlocks.any { v -> blocks.none { it.value == v } }) errors["share_blocks"] = "Такого блока нет — обновите форму"
            else if (req.shareBlocks.all { v -> blocks.first { it.value == v }.lines.isEmpty() }) errors["share_blocks"] = "В отмеченных блоках пока пусто"
            if (ttlOptions.none { it.value == req.shareTtl.toString() }) errors["share_ttl"] = "Выберите срок из списка"
            errors.limit("share_question", req.shareQuestion, 500)
            check(errors)
            val live = prop.shares.values.firstOrNull { it.scope == scope && it.scopeId == scopeId && it.state() == "live" }
            when {
                req.shareReplace == null && live != null -> conflict(Error.Code.conflict, "Ссылка уже открыта",
                    "Для «${prop.scopeTitle(scope, scopeId)}» уже открыта ссылка до ${untilLabel(live.until)}: отзовите её или выдайте новую вместо неё.")
                req.shareReplace != null && req.shareReplace != live?.id -> conflict(Error.Code.stale, "Ссылку уже заменили",
                    "Ту ссылку успели отозвать или заменить — вот что открыто сейчас.")
            }
            live?.revokedAt = now()
            val token = ByteArray(24).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
            val s = ShareRec(newId(), scope, scopeId, req.shareBlocks.distinct(), req.shareQuestion.clean(), req.shareTtl, token,
                now().plusDays(req.shareTtl.toLong()))
            prop.shares[s.id] = s
            ok(Wire.ShareCreated(prop.shareWire(s), "$origin/s/$token"), 201)
        }
    }

    post("properties/{p}/shares/{g}/revoke") {
        val prop = property
        val s = prop.shares[id("g")] ?: notFound("Ссылка не найдена")
        if (s.revokedAt == null) s.revokedAt = now()
        ok(prop.shareWire(s))
    }

    get("/s/{token}", auth = false) {
        val token = params.getValue("token")
        val found = store.accounts.values.flatMap { it.properties.values }
            .firstNotNullOfOrNull { p -> p.shares.values.firstOrNull { it.token == token }?.let { p to it } }
            ?: return@get page(404, "Ссылки нет", "<p>Такой ссылки нет. Попросите прислать её ещё раз.</p>")
        val (prop, s) = found
        if (s.state() != "live") return@get page(410, "Ссылка больше не действует",
            "<p>Владелец отозвал ссылку или её срок истёк. Попросите прислать новую.</p>")
        val chosen = prop.blocks(s.scope, s.scopeId).filter { it.value in s.blocks }
        val body = buildString {
            append("<p>${esc(prop.title)} · открыто до ${esc(untilLabel(s.until))}</p>")
            s.question?.let { append("<h2>Вопрос мастеру</h2><p>${esc(it)}</p>") }
            for (b in chosen) {
                append("<h2>${esc(b.label)}</h2>")
                if (b.lines.isEmpty()) append("<p>Пока пусто.</p>")
                else append(b.lines.joinToString("", "<ul>", "</ul>") { "<li>${esc(it)}</li>" })
            }
        }
        page(200, prop.scopeTitle(s.scope, s.scopeId), body)
    }
}
