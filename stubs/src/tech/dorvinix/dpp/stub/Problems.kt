// Stand-in for the server's problem threads («Что-то сломалось?»): the story told in turns (text,
// photos, a picked device or place, «не то устройство»), and a summary rebuilt from it and from the
// property's own records — what is known about the device, a similar earlier incident, what to do
// next, devices the text names to pick from, a safety warning for gas / sparks / smoke / flooding —
// with the offer to record it as an incident (which then closes the thread and links it). A turn
// is pending until the thread has been polled once.
package tech.dorvinix.dpp.stub

import java.time.OffsetDateTime
import java.util.UUID
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.AskHelp
import tech.dorvinix.dpp.api.model.Error
import tech.dorvinix.dpp.api.model.ProblemAccepted
import tech.dorvinix.dpp.api.model.ProblemAdd
import tech.dorvinix.dpp.api.model.ProblemCandidate
import tech.dorvinix.dpp.api.model.ProblemRecord
import tech.dorvinix.dpp.api.model.ProblemStart

class MaterialRec(val kind: String, val text: String? = null, val mediaId: UUID? = null, val createdAt: OffsetDateTime = now())

class ProblemRec(val id: UUID, val propertyId: UUID) {
    val materials = mutableListOf<MaterialRec>()
    var assetId: UUID? = null
    var locationId: UUID? = null
    var summary: Wire.ProblemSummary? = null
    var pending = true
    var polls = 0
    var closed = false
    var incidentId: UUID? = null
    /** Cards the member said it is not («не то устройство»): no longer offered as candidates. */
    val unpinned = mutableSetOf<UUID>()
    val full: Boolean get() = materials.size >= PROBLEM_MATERIALS
}

private const val PROBLEM_MATERIALS = 30
private const val TEXT_MAX = 2000

private fun ProblemRec.story(): String = materials.filter { it.kind == "text" }.mapNotNull { it.text }.joinToString(". ")

private fun Prop.summarize(p: ProblemRec): Wire.ProblemSummary {
    val story = p.story()
    val photos = p.materials.count { it.kind == "photo" }
    val asset = p.assetId?.let { assets[it] }?.takeIf { it.mergedInto == null }
    val placeId = p.locationId ?: asset?.locationId
    val hazard = hazardIn(story)
    val found = recall(story, asset?.id).filter { it.kind != "asset" || it.assetId != asset?.id }
    val today = today()

    // Devices and places the story names, to pick from while none is pinned.
    val candidates = if (asset != null) emptyList() else {
        val tokens = words(story)
        val devices = liveAssets().filter { it.id !in p.unpinned }.map { it to hits(tokens, listOf(it.title, kindTitle(it.kind), it.manufacturer, it.model).joinToString(" ")) }
            .filter { it.second > 0 }.sortedByDescending { it.second }.take(4)
            .map { (a, _) -> ProblemCandidate(a.title + (placeText(a.locationId)?.let { " · $it" } ?: ""), assetId = a.id) }
        val rooms = if (placeId != null) emptyList() else treeOrder().filter { hits(tokens, it.title) > 0 }.take(2)
            .map { ProblemCandidate("Место: ${placeText(it.id)}", locationId = it.id) }
        devices + rooms
    }

    val works = asset?.let { a -> this.works.values.filter { it.assetId == a.id }.sortedByDescending { it.performed } }.orEmpty()
    val open = asset?.let { a -> incidents.values.filter { it.assetId == a.id && it.resolution == null && it.id != p.incidentId } }.orEmpty()
    val known = listOfNotNull(
        story.takeIf { it.isNotBlank() }?.let { "Что происходит: ${it.take(300)}" },
        asset?.let { a -> "Устройство: ${a.title}" + (listOfNotNull(a.manufacturer, a.model).joinToString(" ").ifBlank { null }?.let { ", $it" } ?: "") },
        placeText(placeId)?.let { "Где: $it" },
        photos.takeIf { it > 0 }?.let { "Фото: $it" },
        asset?.let { parsePartial(it.installed) }?.let { (d, pr) -> "Установлено: ${partialText(d, pr)}" },
        asset?.warrantyUntil?.let { if (it.isBefore(today)) "Гарантия кончилась ${it.shown()}" else "На гарантии до ${it.shown()}" },
        works.firstOrNull()?.let { w -> "Последняя работа: ${partialText(w.performed, w.precision)} — ${w.kindTitle}" + (w.contractor?.let { ", $it" } ?: "") },
        open.firstOrNull()?.let { "Ещё открыт случай: «${it.title}»" },
    )
    val earlier = incidents.values.filter { it.resolution != null && it.id != p.incidentId }
        .map { it to hits(words(story), listOf(it.title, it.description).joinToString(" ")) + if (asset != null && it.assetId == asset.id) 1 else 0 }
        .filter { it.second > 1 || (it.second > 0 && asset == null) }.maxByOrNull { it.second }?.first
    val note = found.firstOrNull { it.kind == "note" }
    val hypothesis = earlier?.let { e ->
        "Похоже на случай ${partialText(e.occurred, e.precision)} «${e.title}»: тогда — ${e.resolution.orEmpty().replaceFirstChar { c -> c.lowercase() }}" +
            (e.causeText?.let { "; причина: $it" } ?: e.causeStatus?.takeIf { it != "unknown" }?.let { "; причина: ${causeTitle(it).lowercase()}" } ?: "")
    } ?: note?.let { "В «Важно знать» есть запись: ${it.line}" }
    val manualLine = found.firstOrNull { it.kind == "document" && it.line.contains("«") && it.line.count { c -> c == '«' } > 1 }
    val nextStep = when {
        hazard != null -> hazard.actions.orEmpty().firstOrNull()
        asset?.warrantyUntil?.let { !it.isBefore(today) } == true -> "Устройство на гарантии до ${asset.warrantyUntil!!.shown()}: сначала обратитесь к продавцу или в сервис по гарантии"
        manualLine != null -> "Посмотрите, что сказано в документе: ${manualLine.line}"
        works.firstOrNull()?.contractor != null -> "Позвоните тому, кто делал последнюю работу: ${works.first().contractor}"
        asset == null && candidates.isEmpty() -> "Назовите устройство или выберите его на карточке, чтобы подтянуть его историю"
        else -> "Сохраните случай и подготовьте ссылку для мастера"
    }
    val unclear = listOfNotNull(
        "Какое устройство".takeIf { asset == null },
        "Когда началось".takeIf { dateMentioned(story) == null && fold(story).let { s -> listOf("утром", "вечером", "ночью", "сейчас", "только что", "неделю", "дня", "дней").none { it in s } } },
        "Фото".takeIf { photos == 0 },
    )
    val outcome = when {
        hazard != null -> "hazard"
        asset != null || found.isNotEmpty() || candidates.isNotEmpty() -> "summarized"
        else -> "no_data"
    }
    val text = when (outcome) {
        "hazard" -> hazard!!.text
        "no_data" -> "В памяти дома про это ничего нет. Расскажите, какое устройство и что с ним, или добавьте фото."
        else -> "Собрал, что известно" + (asset?.let { " про «${it.title}»" } ?: "") + "."
    }
    val record = if (p.incidentId == null && story.isNotBlank()) ProblemRecord(
        incidentTitle = titleFrom(story, emptyList()), threadId = p.id,
        incidentDescription = (story + if (photos > 0) ". Фото в разборе: $photos" else "").take(4000),
        incidentAsset = asset?.id?.toString(), incidentLocation = placeId?.toString(),
    ) else null
    return Wire.ProblemSummary(
        rawOutcome = outcome, answered = true, sources = found.take(5).sources(), text = text,
        known = known.ifEmpty { null }, unclear = unclear.ifEmpty { null }, hypothesis = hypothesis, nextStep = nextStep,
        question = when {
            candidates.isNotEmpty() -> "О каком устройстве речь?"
            asset == null && liveAssets().isNotEmpty() -> "Какое это устройство? Назовите его — подтяну его историю."
            else -> null
        },
        hazard = hazard, record = record,
        help = if (outcome == "no_data") AskHelp(drafts.values.count { it.state == "open" }) else null,
        candidates = candidates.ifEmpty { null },
    )
}

private fun Prop.problemWire(p: ProblemRec): Wire.Problem {
    if (p.pending && p.polls++ >= 1) {
        p.summary = summarize(p)
        p.pending = false
    }
    // Once recorded, the summary no longer offers to record it again.
    val summary = p.summary?.let { s -> if (p.incidentId != null && p.incidentId in incidents) s.copy(record = null) else s }
        ?.let { s -> if (p.pending) s.copy(answered = false) else s }
    return Wire.Problem(
        id = p.id.toString(), propertyId = id.toString(), pending = p.pending, full = p.full, closed = p.closed,
        materials = p.materials.map { m ->
            Wire.ProblemMaterial(m.kind, m.createdAt, m.text, m.mediaId?.toString(), m.mediaId?.let(::thumbUrl))
        },
        retry = !p.pending && !p.closed, assetId = p.assetId?.toString(), retryAfterMs = POLL_MS.takeIf { p.pending },
        summary = summary, incidentId = p.incidentId?.takeIf { it in incidents }?.toString(),
    )
}

private fun Call.problemOf(): Pair<Prop, ProblemRec> {
    val id = id("id")
    return account.properties.values.firstNotNullOfOrNull { pr -> pr.problems[id]?.let { pr to it } } ?: notFound("Разбор не найден")
}

private fun busy(p: ProblemRec) {
    if (p.closed) conflict(Error.Code.conflict, "Разбор закрыт", "Случай из этого разбора уже записан — разбор закрыт.")
    if (p.pending) conflict(Error.Code.conflict, "Разбор ещё идёт", "Предыдущий ход ещё разбирается — дождитесь сводки.")
}

fun Routes.problems() {
    post("properties/{p}/problems") {
        val prop = property
        val req = json<ProblemStart>()
        if (req.text.isBlank()) invalid(mapOf("text" to "Расскажите, что случилось"))
        if (req.text.trim().length > TEXT_MAX) invalid(mapOf("text" to "Не длиннее $TEXT_MAX знаков"))
        val asset = req.assetId?.let { prop.assetField(it.toString(), "asset_id", mutableMapOf()) ?: invalid(mapOf("asset_id" to "Этой карточки больше нет")) }
        val p = ProblemRec(newId(), prop.id)
        p.materials += MaterialRec("text", req.text.trim())
        p.assetId = asset?.id
        prop.problems[p.id] = p
        ok(ProblemAccepted(p.id), 202)
    }

    post("problems/{id}/messages") {
        val (prop, p) = problemOf()
        val req = json<ProblemAdd>()
        busy(p)
        if (p.full) conflict(Error.Code.limit, "Разбор заполнен", "В разборе уже $PROBLEM_MATERIALS ходов — запишите случай.")
        val errors = mutableMapOf<String, String>()
        val text = req.text.clean()
        if (text != null && text.length > TEXT_MAX) errors["text"] = "Не длиннее $TEXT_MAX знаков"
        val photo = req.mediaId?.let { id ->
            prop.media[id]?.takeIf { it.mime.startsWith("image/") } ?: run { errors["media_id"] = "Кадр не найден — снимите ещё раз"; null }
        }
        val asset = req.assetId?.let { prop.assetField(it.toString(), "asset_id", errors) }
        val place = req.locationId?.let { prop.placeField(it.toString(), "location_id", errors) }
        if (text == null && photo == null && asset == null && place == null && req.unpin != true && errors.isEmpty())
            errors["text"] = "Напишите, что ещё известно"
        check(errors)
        if (req.unpin == true) {
            p.materials += MaterialRec("unpin", p.assetId?.let { prop.assets[it]?.title }?.let { "Не «$it»" } ?: "Не то устройство")
            p.assetId?.let { p.unpinned += it }
            p.assetId = null
        }
        asset?.let { p.unpinned -= it.id; p.assetId = it.id; p.materials += MaterialRec("pick_asset", "Устройство: ${it.title}") }
        place?.let { p.locationId = it.id; p.materials += MaterialRec("pick_place", "Место: ${prop.placeText(it.id)}") }
        photo?.let { p.materials += MaterialRec("photo", text, it.id) }
        if (text != null && photo == null) p.materials += MaterialRec("text", text)
        p.pending = true
        p.polls = 0
        ok(ProblemAccepted(p.id), 202)
    }

    post("problems/{id}/retry") {
        val (_, p) = problemOf()
        busy(p)
        p.pending = true
        p.polls = 0
        ok(ProblemAccepted(p.id), 202)
    }

    get("problems/{id}") {
        val (prop, p) = problemOf()
        ok(prop.problemWire(p))
    }
}
