// Stand-in for the server's work history: the list per property and per card, recording a work
// (optionally closing a reminder, which re-arms a repeating one), deleting, and the plain parse of
// a spoken or typed description into the form's fields.
package tech.dorvinix.dpp.stub

import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.DraftField
import tech.dorvinix.dpp.api.model.DraftField.Band
import tech.dorvinix.dpp.api.model.Error
import tech.dorvinix.dpp.api.model.WorkCreate
import tech.dorvinix.dpp.api.model.WorkParse
import tech.dorvinix.dpp.api.model.WorkValues

fun Prop.workWire(w: WorkRec) = Wire.Work(
    id = w.id.toString(), kind = w.kind, kindTitle = w.kindTitle, performed = partial(w.performed, w.precision),
    contractor = w.contractor, cost = w.cost, description = w.description, asset = liveRef(w.assetId),
)

/** Words that name a kind of work in free text. */
private val workWords = listOf(
    "replace" to listOf("замен", "заменил", "поменял", "поменяли", "сменил", "сменили"),
    "repair" to listOf("ремонт", "почин", "отремонт", "чинил", "устранил", "устранили"),
    "install" to listOf("установ", "постав", "монтаж", "смонтир", "подключ"),
    "service" to listOf("обслуж", "сервис", "техобслуж", "регламент"),
    "inspection" to listOf("осмотр", "осмотрел", "провер", "диагност"),
    "cleaning" to listOf("чистк", "почист", "чистил", "промыв", "промыл", "продув"),
)

/** The kind of work a text names (by the words above or a kind's own title), with the word it came from. */
fun workKindIn(text: String): Pair<String, String>? {
    val textWords = fold(text).split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
    for (w in textWords) {
        workWords.firstOrNull { (_, stems) -> stems.any { w.startsWith(it) } }?.let { return it.first to w }
        workKinds.firstOrNull { it.value != "other" && sameWord(fold(it.label), w) }?.let { return it.value to w }
    }
    return null
}

private val contractorRes = listOf(
    Regex("""(?:(?:[Мм]астер|[Фф]ирма|[Кк]омпания|[Сс]ервис)\s+(?:из\s+)?)?((?:ООО|ИП|АО|ЗАО|ПАО)\s+«?[^,.;»\n]{2,60}»?)"""),
    Regex("""(?iu)(?:мастер|исполнитель|подрядчик|фирма|компания|сервис)\s*[:—-]?\s*(«[^»\n]{2,60}»)"""),
    Regex("""(?:[Мм]астер|[Ии]сполнитель)\s*[:—-]?\s+([А-ЯЁ][а-яё]+(?:\s+[А-ЯЁ][а-яё]+)?)"""),
)

/** Who did the work, when the text names a firm («ООО …», «ИП …», a quoted name) or «мастер Имя». */
fun contractorIn(text: String): Pair<String, String>? {
    for (re in contractorRes) re.find(text)?.let { m -> return m.groupValues[1].trim() to m.value.trim() }
    return null
}

/** The text with the fragments already taken into fields cut out: what is left describes the work. */
fun restOf(text: String, taken: List<String?>): String {
    var rest = text
    taken.filterNotNull().filter { it.isNotBlank() }.forEach { rest = rest.replace(it, " ", ignoreCase = true) }
    return rest.replace(Regex("""\s+([,.;:])"""), "$1").replace(Regex("""([,.;:])\s*(?=[,.;:])"""), "")
        .replace(Regex("""\s{2,}"""), " ").trim().trim(',', ';', ':', '—', '-', ' ').trim()
        .replaceFirstChar { it.uppercase() }
}

/** One draft field: prefill when found, empty when not; a typed value kept over the text is noted. */
fun draftField(
    key: String, label: String, found: String?, quote: String?, typed: String?, band: Band = Band.prefill, shown: String? = found,
): DraftField {
    val kept = typed.clean()
    return when {
        kept != null && found != null && fold(found) != fold(kept) ->
            DraftField(key, label, kept, Band.highlight, quote, "Оставили то, что вы указали; в тексте: ${shown ?: found}")
        kept != null -> DraftField(key, label, kept, Band.prefill, quote)
        found != null -> DraftField(key, label, found, band, quote)
        else -> DraftField(key, label, "", Band.empty)
    }
}

/** Closes the reminder a work was recorded against: a repeating one is re-armed from the work's day, a one-off is done. */
fun closeReminder(r: ReminderRec, w: WorkRec) {
    r.doneOn = w.performed
    r.snoozedUntil = null
    val interval = r.intervalMonths
    if (interval != null) {
        var next = w.performed.plusMonths(interval.toLong())
        // A work dated long ago must not leave the reminder overdue at once: count on from it.
        while (next.isBefore(today())) next = next.plusMonths(interval.toLong())
        r.due = next
    } else {
        r.enabled = false
    }
    w.reminderId = r.id
}

fun Routes.works() {
    for (path in listOf("properties/{p}/works", "properties/{p}/assets/{a}/works")) get(path) {
        val prop = property
        val a = scopeAsset(prop)
        val items = prop.works.values.filter { a == null || it.assetId == a.id }
            .sortedWith(compareByDescending<WorkRec> { it.performed }.thenByDescending { it.createdAt })
        ok(Wire.Works(items.map { prop.workWire(it) }, workKinds, textEnabled = true))
    }

    post("properties/{p}/works") {
        val prop = property
        val req = json<WorkCreate>()
        once(req.clientEventId) {
            val errors = mutableMapOf<String, String>()
            when {
                req.workKind.isBlank() -> errors["work_kind"] = "Выберите, что делали"
                workKinds.none { it.value == req.workKind } -> errors["work_kind"] = "Такого вида работ нет — выберите из списка"
            }
            partialError(req.performed, "делали")?.let { errors["performed"] = it }
            val asset = prop.assetField(req.workAsset, "work_asset", errors)
            errors.limit("contractor", req.contractor, 120)
            if (req.cost.clean() != null && amountOf(req.cost) == null) errors["cost"] = "Введите сумму числом, например 8500"
            errors.limit("description", req.description, 2000)
            check(errors)
            val reminder = req.reminderId?.let { id ->
                prop.reminders[id]?.takeIf { it.enabled }
                    ?: conflict(Error.Code.stale, "Напоминание уже закрыто",
                        "Это напоминание уже закрыли или убрали — работа запишется без него, сохраните ещё раз.")
            }
            val (day, precision) = partialOf(req.performed)!!
            val w = WorkRec(
                newId(), req.workKind, workKindTitle(req.workKind), day, precision, req.contractor.clean(),
                amountOf(req.cost), req.description.clean(), asset?.id ?: reminder?.assetId,
            )
            prop.works[w.id] = w
            reminder?.let { closeReminder(it, w) }
            ok(prop.workWire(w), 201)
        }
    }

    post("properties/{p}/works/parse") {
        val prop = property
        val req = json<WorkParse>()
        val text = req.workText.trim()
        if (text.isEmpty()) invalid(mapOf("work_text" to "Опишите работу словами: что делали, когда, кто и почём"))
        if (text.length > 2000) invalid(mapOf("work_text" to "Не длиннее 2000 знаков"))
        val kind = workKindIn(text)
        val date = dateMentioned(text)
        // A bare number set off by a comma, as in the form's own example («…, мастер из сервиса, 8500»), is the cost too.
        val sum = sumMentioned(text)
            ?: Regex("""(?<=,)\s*(\d{3,7})\s*(?=$|[,.;])""").findAll(text).lastOrNull()?.let { it.groupValues[1] to it.value.trim() }
        val contractor = contractorIn(text)
        val asset = named(text, prop.liveAssets()) { listOf(it.title, kindTitle(it.kind), it.model) }
        val assetQuote = asset?.let { a -> quoteOf(words(a.title) + words(kindTitle(a.kind)) + words(a.model), text) }
        val description = restOf(text, listOf(date?.second, sum?.second, contractor?.second)).takeIf { it.length >= 3 }
        val typedAsset = req.workAsset.clean()?.takeIf { uuidOrNull(it)?.let { id -> prop.assets[id] } != null }
        val fields = listOf(
            draftField("work_kind", "Что делали", kind?.first, kind?.second, req.workKind, shown = kind?.let { workKindTitle(it.first) }),
            draftField("performed", "Когда", date?.first, date?.second, req.performed),
            draftField("work_asset", "Оборудование", asset?.id?.toString(), assetQuote, typedAsset, shown = asset?.title),
            draftField("contractor", "Кто делал", contractor?.first, contractor?.second, req.contractor),
            draftField("cost", "Сколько стоило, ₽", sum?.first, sum?.second, req.cost),
            draftField("description", "Что сделали", description, null, req.description, Band.highlight),
        )
        fun v(key: String) = fields.first { it.key == key }.value
        val values = WorkValues(v("work_kind"), v("performed"), v("work_asset"), v("contractor"), v("cost"), v("description"),
            req.reminderId?.toString())
        val draft = WorkValues(kind?.first.orEmpty(), date?.first.orEmpty(), asset?.id?.toString().orEmpty(),
            contractor?.first.orEmpty(), sum?.first.orEmpty(), description.orEmpty(), req.reminderId?.toString())
        ok(Wire.WorkParsed(values, fields.map { it.wire() }, draft))
    }

    delete("properties/{p}/works/{w}") {
        val prop = property
        val w = prop.works.remove(id("w")) ?: notFound("Работа не найдена")
        prop.documents.values.filter { it.workId == w.id }.forEach { it.workId = null }
        noContent()
    }
}

/** The model draft field as the Wire variant the parse replies carry. */
fun DraftField.wire() = Wire.DraftField(key, label, value, band.value, quote, note)
