// Stand-in for the server's incidents ("случаи"): the list per property and per card, recording one
// (also from a problem thread, which it then closes), the offer to share it with a technician,
// recording the outcome and cause, deleting, and the plain parse of a description into fields.
package tech.dorvinix.dpp.stub

import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.DraftField.Band
import tech.dorvinix.dpp.api.model.Error
import tech.dorvinix.dpp.api.model.IncidentCreate
import tech.dorvinix.dpp.api.model.IncidentOutcome
import tech.dorvinix.dpp.api.model.IncidentParse
import tech.dorvinix.dpp.api.model.IncidentResolve
import tech.dorvinix.dpp.api.model.IncidentValues
import tech.dorvinix.dpp.api.model.Option

val causeOptions = listOf(
    Option("wear", "Износ"), Option("install", "Ошибка монтажа"), Option("use", "Неправильная эксплуатация"),
    Option("outside", "Внешняя причина: сеть, вода, погода"), Option("defect", "Заводской брак"),
    Option("unknown", "Причина неизвестна"),
)

fun causeTitle(status: String): String = causeOptions.firstOrNull { it.value == status }?.label ?: status

fun IncidentRec.outcome(): IncidentOutcome? = resolution?.let {
    IncidentOutcome(it, causeStatus ?: "unknown", causeTitle(causeStatus ?: "unknown"), causeText)
}

/** What the list shows on the share link: a live link's expiry, or the offer to prepare one. */
private fun Prop.shareLabel(i: IncidentRec): String {
    val live = shares.values.filter { it.scope == "incident" && it.scopeId == i.id }.firstOrNull { it.state() == "live" }
    return if (live != null) "Ссылка для мастера — до ${live.until.toLocalDate().shown()}" else "Подготовить для мастера"
}

fun Prop.incidentWire(i: IncidentRec) = Wire.Incident(
    id = i.id.toString(), title = i.title, occurred = partial(i.occurred, i.precision), description = i.description,
    asset = liveRef(i.assetId), location = placeRef(i.locationId), outcome = i.outcome(), shareLabel = shareLabel(i),
)

/** Words in a description that say what went wrong, for a title when the text gives none. */
private val troubleWords = listOf("теч", "тек", "капает", "сломал", "не работает", "не включ", "не греет", "шум", "гудит",
    "искр", "запах", "дым", "затоп", "потоп", "ошибк", "погас", "выбил", "замерз", "засор", "треск", "вибрир")

/** A short title from free text: its first clause, cut at a date or a comma, at most 80 characters. */
fun titleFrom(text: String, taken: List<String?>): String {
    var rest = text
    taken.filterNotNull().filter { it.isNotBlank() }.forEach { rest = rest.replace(it, " ", ignoreCase = true) }
    var t = rest.split(Regex("""(?<=[.!?])\s+|\n""")).map { it.trim().trimEnd('.', '!', '?') }.firstOrNull { it.length >= 3 } ?: rest.trim()
    t = t.split(',').map { it.trim() }.firstOrNull { c -> troubleWords.any { fold(c).contains(it) } }
        ?: t.split(',').first()
    return t.replace(Regex("""\s{2,}"""), " ").trim().trim(',', ';', ':', '—', '-', ' ')
        .replaceFirstChar { it.uppercase() }.take(80).ifBlank { text.trim().take(80) }
}

fun Routes.incidents() {
    for (path in listOf("properties/{p}/incidents", "properties/{p}/assets/{a}/incidents")) get(path) {
        val prop = property
        val a = scopeAsset(prop)
        val items = prop.incidents.values.filter { a == null || it.assetId == a.id }
            .sortedWith(compareBy<IncidentRec> { it.resolution != null }.thenByDescending { it.occurred }.thenByDescending { it.createdAt })
        ok(Wire.Incidents(items.map { prop.incidentWire(it) }, causeOptions, textEnabled = true))
    }

    post("properties/{p}/incidents") {
        val prop = property
        val req = json<IncidentCreate>()
        once(req.clientEventId) {
            val errors = mutableMapOf<String, String>()
            if (req.incidentTitle.isBlank()) errors["incident_title"] = "Коротко: что случилось"
            errors.limit("incident_title", req.incidentTitle, 120)
            partialError(req.incidentOccurred, "это случилось")?.let { errors["incident_occurred"] = it }
            val place = prop.placeField(req.incidentLocation, "incident_location", errors)
            val asset = prop.assetField(req.incidentAsset, "incident_asset", errors)
            errors.limit("incident_description", req.incidentDescription, 4000)
            val thread = req.threadId?.let { id ->
                prop.problems[id] ?: run { errors["thread_id"] = "Разбор, из которого записывали, не найден"; null }
            }
            check(errors)
            if (thread?.incidentId != null && thread.incidentId in prop.incidents)
                conflict(Error.Code.conflict, "Случай уже записан", "Случай из этого разбора уже записан — он есть в истории случаев.")
            val (day, precision) = partialOf(req.incidentOccurred)!!
            val i = IncidentRec(newId(), req.incidentTitle.trim(), day, precision, req.incidentDescription.clean(),
                asset?.id, place?.id ?: asset?.locationId)
            i.threadId = thread?.id
            prop.incidents[i.id] = i
            thread?.let { it.incidentId = i.id; it.closed = true }
            val earlier = prop.incidents.values.filter { o ->
                o.id != i.id && ((asset != null && o.assetId == asset.id) || hits(words(i.title), o.title) > 0)
            }.maxByOrNull { it.occurred }
            val similar = earlier?.let { e ->
                " Похожий случай уже был ${partialText(e.occurred, e.precision)}: «${e.title}»" +
                    (e.outcome()?.let { o -> ", тогда: ${o.resolution.replaceFirstChar { it.lowercase() }}" } ?: "") + "."
            }.orEmpty()
            val offer = if (asset != null || thread != null || !i.description.isNullOrBlank()) Wire.IncidentShareOffer(
                "Мастеру пригодится ссылка: что случилось" + (asset?.let { ", сведения о «${it.title}» и история работ" } ?: "") +
                    ". Адрес покажем один раз." + similar,
                "Подготовить для мастера",
            ) else null
            val notice = if (offer == null) "Случай открыт, пока не записан исход: он виден в «Требует внимания».$similar" else null
            ok(Wire.IncidentRecorded(prop.incidentWire(i), notice, offer), 201)
        }
    }

    post("properties/{p}/incidents/{i}/resolve") {
        val prop = property
        val i = prop.incidents[id("i")] ?: notFound("Случай не найден")
        val req = json<IncidentResolve>()
        once(req.clientEventId) {
            val errors = mutableMapOf<String, String>()
            if (req.incidentResolution.isBlank()) errors["incident_resolution"] = "Напишите, что сделали и чем кончилось"
            errors.limit("incident_resolution", req.incidentResolution, 2000)
            if (causeOptions.none { it.value == req.incidentCauseStatus }) errors["incident_cause_status"] = "Выберите причину из списка"
            errors.limit("incident_cause_text", req.incidentCauseText, 2000)
            check(errors)
            if (req.prior != i.outcome())
                conflict(Error.Code.stale, "Исход уже изменили", "Исход этого случая успели записать или исправить — посмотрите и сохраните ещё раз.")
            i.resolution = req.incidentResolution.trim()
            i.causeStatus = req.incidentCauseStatus
            i.causeText = req.incidentCauseText.clean()
            i.resolved = true
            ok(prop.incidentWire(i))
        }
    }

    delete("properties/{p}/incidents/{i}") {
        val prop = property
        val i = prop.incidents.remove(id("i")) ?: notFound("Случай не найден")
        prop.problems.values.filter { it.incidentId == i.id }.forEach { it.incidentId = null; it.closed = false }
        prop.shares.values.filter { it.scope == "incident" && it.scopeId == i.id && it.revokedAt == null }.forEach { it.revokedAt = now() }
        noContent()
    }

    post("properties/{p}/incidents/parse") {
        val prop = property
        val req = json<IncidentParse>()
        val text = req.incidentText.trim()
        if (text.isEmpty()) invalid(mapOf("incident_text" to "Опишите словами: что случилось, когда, где и что уже сделали"))
        if (text.length > 4000) invalid(mapOf("incident_text" to "Не длиннее 4000 знаков"))
        val date = dateMentioned(text)
        val asset = named(text, prop.liveAssets()) { listOf(it.title, kindTitle(it.kind), it.model) }
        val place = named(text, prop.treeOrder()) { listOf(it.title) } ?: asset?.locationId?.let { prop.places[it] }
        val title = titleFrom(text, listOf(date?.second))
        val description = restOf(text, listOf(date?.second)).takeIf { it.length >= 3 }
        val quote = { tokens: List<String> -> quoteOf(tokens, text) }
        val typedPlace = req.incidentLocation.clean()?.takeIf { uuidOrNull(it)?.let { id -> prop.places[id] } != null }
        val typedAsset = req.incidentAsset.clean()?.takeIf { uuidOrNull(it)?.let { id -> prop.assets[id] } != null }
        val fields = listOf(
            draftField("incident_title", "Что случилось", title, text.take(120), req.incidentTitle, Band.highlight),
            draftField("incident_occurred", "Когда", date?.first, date?.second, req.incidentOccurred),
            draftField("incident_location", "Где", place?.id?.toString(), place?.let { quote(words(it.title)) }, typedPlace, shown = place?.title),
            draftField("incident_asset", "Оборудование", asset?.id?.toString(), asset?.let { quote(words(it.title) + words(kindTitle(it.kind))) }, typedAsset, shown = asset?.title),
            draftField("incident_description", "Что случилось и что уже сделали", description, null, req.incidentDescription, Band.highlight),
        )
        fun v(key: String) = fields.first { it.key == key }.value
        val values = IncidentValues(v("incident_title"), v("incident_occurred"), v("incident_location"), v("incident_asset"), v("incident_description"))
        val draft = IncidentValues(title, date?.first.orEmpty(), place?.id?.toString().orEmpty(), asset?.id?.toString().orEmpty(), description.orEmpty())
        ok(Wire.IncidentParsed(values, fields.map { it.wire() }, draft))
    }
}
