// Stand-in for the server's property overview: the Home / Memory / Add digest screens, the attention
// list (reminders due, open incidents, ending warranties) and search over the property's memory,
// all computed from what the store holds.
package tech.dorvinix.dpp.stub

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import tech.dorvinix.dpp.api.MAX_SEARCH_QUERY
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.AssetRef
import tech.dorvinix.dpp.api.model.AttentionLink
import tech.dorvinix.dpp.api.model.PlaceRef
import tech.dorvinix.dpp.api.model.SearchCarrier
import tech.dorvinix.dpp.api.model.SearchDocument
import tech.dorvinix.dpp.api.model.SearchEmpty

const val SOON_DAYS = 30L
const val WARRANTY_DAYS = 60L

// ── reminders as the app sees them (shared with the reminders area) ──────────

/** overdue, soon (within 30 days), later, or hidden while snoozed; done once switched off. */
fun ReminderRec.state(today: LocalDate = today()): String = when {
    !enabled -> "done"
    snoozedUntil?.isAfter(today) == true -> "hidden"
    due.isBefore(today) -> "overdue"
    !due.isAfter(today.plusDays(SOON_DAYS)) -> "soon"
    else -> "later"
}

fun intervalLabel(months: Int): String =
    intervalOptions.firstOrNull { it.value == months.toString() }?.label ?: "Раз в $months мес."

fun Prop.assetRef(id: java.util.UUID?): AssetRef? = id?.let { assets[it] }?.let { AssetRef(it.id, it.title) }

fun Prop.reminderWire(r: ReminderRec) = Wire.Reminder(
    id = r.id.toString(), title = r.title, rawState = r.state(), due = r.due.toString(),
    meta = listOfNotNull(r.due.shown(), r.intervalMonths?.let(::intervalLabel), r.snoozedUntil?.let { "Отложено до ${it.shown()}" }),
    source = r.source, intervalMonths = r.intervalMonths, snoozedUntil = r.snoozedUntil?.toString(), asset = assetRef(r.assetId),
)

private fun count(n: Int, one: String, few: String, many: String): String {
    val w = if (n % 10 == 1 && n % 100 != 11) one else if (n % 10 in 2..4 && n % 100 !in 12..14) few else many
    return "$n $w"
}

// ── digest ───────────────────────────────────────────────────────────────────

private class Entries(val origin: String, val prop: Prop) {
    val list = mutableListOf<Wire.DigestEntry>()
    fun add(kind: String, title: String, tone: String = "plain", meta: String? = null) {
        list += Wire.DigestEntry(kind, title, tone, "$origin/properties/${prop.id}/$kind", meta)
    }
}

private fun Prop.warranties(today: LocalDate) =
    liveAssets().filter { a -> a.warrantyUntil?.let { !it.isBefore(today) && !it.isAfter(today.plusDays(WARRANTY_DAYS)) } == true }

private fun Call.digest(prop: Prop): Wire.PropertyDigest {
    val today = today()
    val drafts = prop.drafts.values.count { it.state == "open" }
    val assets = prop.liveAssets()
    val reminders = prop.reminders.values.filter { it.enabled }
    val overdue = reminders.count { it.state(today) == "overdue" }
    val soon = reminders.filter { it.state(today) == "soon" }
    val openIncidents = prop.incidents.values.count { !it.resolved }
    val warranties = prop.warranties(today).size
    val photos = prop.media.values.count { it.mime.startsWith("image/") && it.propertyId == prop.id }

    val home = Entries(origin, prop).apply {
        val unseen = prop.drafts.values.count { it.state == "open" && !it.opened }
        if (drafts > 0) add("continue", "Проверить распознанное", "primary",
            count(drafts, "черновик ждёт", "черновика ждут", "черновиков ждут") + if (unseen > 0) ", новых: $unseen" else "")
        if (overdue + openIncidents + warranties > 0) add(
            "attention", "Требует внимания", "attention",
            listOfNotNull(
                "просрочено: $overdue".takeIf { overdue > 0 }, "открытых случаев: $openIncidents".takeIf { openIncidents > 0 },
                "гарантия кончается: $warranties".takeIf { warranties > 0 },
            ).joinToString(" · ").replaceFirstChar { it.uppercase() },
        )
        if (assets.isEmpty()) add("nameplate", "Снимите шильдик первого устройства", "primary", "Карточка заполнится сама")
        else add("assets", "Оборудование", meta = count(assets.size, "карточка", "карточки", "карточек"))
        soon.minByOrNull { it.due }?.let { add("reminders", "Напоминания", meta = "Скоро: ${it.title}, ${it.due.shown()}") }
        add("problem", "Что-то сломалось?", meta = "Разберём по шагам")
        add("ask", "Спросить о доме")
        if (assets.size + prop.documents.size + prop.works.size < 3) add("invite", "Пополнить память дома", meta = "Шильдики, документы, работы")
    }
    val memory = Entries(origin, prop).apply {
        if (drafts > 0) add("continue", "Проверить распознанное", "attention", count(drafts, "черновик", "черновика", "черновиков"))
        add("assets", "Оборудование", meta = count(assets.size, "карточка", "карточки", "карточек"))
        add("locations", "Места", meta = if (prop.places.isEmpty()) "Мест пока нет" else count(prop.places.size, "место", "места", "мест"))
        add("works", "История работ", meta = count(prop.works.size, "запись", "записи", "записей"))
        add("incidents", "Случаи", meta = if (openIncidents > 0) "Открытых: $openIncidents" else count(prop.incidents.size, "случай", "случая", "случаев"))
        add("documents", "Документы", meta = count(prop.documents.size, "документ", "документа", "документов"))
        add("reminders", "Напоминания", if (overdue > 0) "attention" else "plain",
            if (overdue > 0) "Просрочено: $overdue" else count(reminders.size, "напоминание", "напоминания", "напоминаний"))
        add("notes", "Важно знать", meta = count(prop.notes.size, "заметка", "заметки", "заметок"))
        add("media", "Фотографии", meta = count(photos, "фото", "фото", "фото"))
    }
    val add = Entries(origin, prop).apply {
        add("nameplate", "Снять шильдик", "primary", "Карточка оборудования по фото")
        add("photos", "Добавить фотографии", meta = "Чеки, схемы, заказы — до 10 снимков")
        add("recognize", "Распознать документ", meta = "PDF или снимок, до 25 МБ")
        add("add_document", "Добавить документ")
        add("asset_new", "Завести оборудование вручную")
        add("add_work", "Записать работу")
        add("add_incident", "Записать случай")
    }
    val lead = when {
        overdue > 0 -> "Просрочено напоминаний: $overdue"
        assets.isEmpty() -> "Начните со шильдика — остальное подтянется"
        else -> "Всё записанное о доме — под рукой"
    }
    return Wire.PropertyDigest(
        home = Wire.DigestScreen(prop.title, home.list, eyebrow = propertyKinds.firstOrNull { it.value == prop.kind }?.label, lead = lead, note = prop.address),
        memory = Wire.DigestScreen("Память дома", memory.list, eyebrow = prop.title, lead = "Всё, что записано о доме"),
        add = Wire.DigestScreen("Добавить", add.list, eyebrow = prop.title, lead = "Что положить в память дома"),
    )
}

// ── search ───────────────────────────────────────────────────────────────────

private fun matches(tokens: List<String>, vararg fields: String?): Boolean {
    val hay = fields.filterNotNull().joinToString(" ") { fold(it) }
    return tokens.all { it in hay }
}

private fun Call.search(prop: Prop, q: String): Wire.Search {
    val tokens = fold(q).split(Regex("\\s+")).filter { it.isNotEmpty() }
    val carrier = { id: java.util.UUID? -> prop.assetRef(id)?.let { SearchCarrier(it.id, it.title) } }
    val assets = prop.liveAssets().filter {
        matches(tokens, it.title, kindTitle(it.kind), it.manufacturer, it.model, it.serial, prop.placeText(it.locationId))
    }.map { prop.row(it) }
    val documents = prop.documents.values.filter {
        matches(tokens, it.title, documentTypeTitle(it.type), it.vendor, it.manufacturer, it.model, it.text)
    }.map { SearchDocument(it.id, it.title, documentTypeTitle(it.type), carrier(it.assetId)) }
    val works = prop.works.values.filter {
        matches(tokens, it.kindTitle, it.contractor, it.description, prop.assetRef(it.assetId)?.title)
    }.sortedByDescending { it.performed }.map {
        Wire.SearchWork(it.id.toString(), it.kindTitle, partialWire(it.performed, it.precision), it.contractor, it.description, carrier(it.assetId))
    }
    val places = prop.treeOrder().filter { matches(tokens, it.title) }.map { PlaceRef(it.id, it.title) }
    val nothing = assets.isEmpty() && documents.isEmpty() && works.isEmpty() && places.isEmpty()
    return Wire.Search(
        assets, documents, works, places,
        empty = if (nothing) SearchEmpty(q, prop.drafts.values.count { it.state == "open" }) else null,
    )
}

fun Routes.digest() {
    get("properties/{p}/digest") { ok(digest(property)) }

    get("properties/{p}/attention") {
        val prop = property
        val today = today()
        val active = prop.reminders.values.filter { it.enabled }.sortedBy { it.due }
        val overdue = active.filter { it.state(today) == "overdue" }.map { prop.reminderWire(it) }
        val soon = active.filter { it.state(today) == "soon" }.map { prop.reminderWire(it) }
        val incidents = prop.incidents.values.filter { !it.resolved }.sortedByDescending { it.occurred }.map {
            AttentionLink("Открытый случай", it.title, listOfNotNull(it.occurred.shown(), prop.assetRef(it.assetId)?.title), it.id, prop.assetRef(it.assetId))
        }
        val warranties = prop.warranties(today).sortedBy { it.warrantyUntil }.map {
            val left = ChronoUnit.DAYS.between(today, it.warrantyUntil)
            AttentionLink("Гарантия", it.title, listOf("до ${it.warrantyUntil!!.shown()}", "осталось дней: $left"), asset = AssetRef(it.id, it.title))
        }
        val lead = if (overdue.isEmpty() && soon.isEmpty() && incidents.isEmpty() && warranties.isEmpty()) "Сейчас ничего не горит."
        else listOfNotNull(
            "просрочено: ${overdue.size}".takeIf { overdue.isNotEmpty() }, "скоро: ${soon.size}".takeIf { soon.isNotEmpty() },
            "открытых случаев: ${incidents.size}".takeIf { incidents.isNotEmpty() },
            "гарантия кончается: ${warranties.size}".takeIf { warranties.isNotEmpty() },
        ).joinToString(", ").replaceFirstChar { it.uppercase() }
        ok(Wire.Attention(lead, overdue, soon, incidents, warranties, snoozeOptions))
    }

    get("properties/{p}/search") {
        val prop = property
        val q = query["q"]?.trim().orEmpty()
        if (q.isEmpty()) invalid(mapOf("q" to "Введите, что искать"))
        if (q.codePointCount(0, q.length) > MAX_SEARCH_QUERY) invalid(mapOf("q" to "Не длиннее $MAX_SEARCH_QUERY знаков"))
        ok(search(prop, q))
    }
}
