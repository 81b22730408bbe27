// Stand-in for the server's documents: the list per property and per card with the type and link
// options, saving an uploaded file as a document (its text is read in the background with part 1's
// reader: PDFBox, tesseract for pictures and scans), linking it to a card, deleting, and the
// maintenance schedule read from the document's lines that name an interval («раз в год»,
// «каждые 6 мес»): extract (running → ready / empty, polled), apply (creates reminders).
package tech.dorvinix.dpp.stub

import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.Document
import tech.dorvinix.dpp.api.model.DocumentCreate
import tech.dorvinix.dpp.api.model.DocumentFile
import tech.dorvinix.dpp.api.model.DocumentLink
import tech.dorvinix.dpp.api.model.DocumentLinkCreate
import tech.dorvinix.dpp.api.model.Documents
import tech.dorvinix.dpp.api.model.Error
import tech.dorvinix.dpp.api.model.Option
import tech.dorvinix.dpp.api.model.OptionGroup
import tech.dorvinix.dpp.api.model.ScheduleApply
import tech.dorvinix.dpp.api.model.ScheduleRow

private const val SCHEDULE_ROWS = 20

/** Types whose documents usually carry a maintenance schedule. */
private val scheduleTypes = setOf("manual", "passport")

fun Prop.workLabel(w: WorkRec) = "${w.kindTitle} ${partialText(w.performed, w.precision)}"

fun Prop.documentWire(d: DocumentRec): Document {
    val m = media[d.mediaId]
    val link = liveRef(d.assetId)?.let { DocumentLink("asset", it.id, it.title) }
        ?: d.workId?.let { works[it] }?.let { DocumentLink("work", it.id, workLabel(it)) }
    return Document(
        id = d.id, type = d.type, typeTitle = documentTypeTitle(d.type),
        file = DocumentFile(d.mediaId, m?.mime ?: "application/octet-stream", thumbUrl(d.mediaId)),
        schedule = d.type in scheduleTypes || d.scheduleState != "absent",
        title = d.title, issued = d.issued?.atStart(), validUntil = d.validUntil?.atStart(), link = link,
    )
}

private fun Prop.linkOptions(): List<OptionGroup> = listOf(
    OptionGroup("Оборудование", liveAssets().sortedBy { fold(it.title) }.map { Option("asset:${it.id}", it.title) }),
    OptionGroup("Работа", works.values.sortedByDescending { it.performed }.take(30).map { Option("work:${it.id}", workLabel(it)) }),
).filter { it.options.isNotEmpty() }

/** Reads the document's text in the background unless it is known; then runs [then] holding the store. */
fun StubServer.readDocument(prop: Prop, d: DocumentRec, then: (DocumentRec, Exception?) -> Unit = { _, _ -> }) {
    val m = prop.media[d.mediaId]
    if (d.text != null || m == null) { then(d, null); return }
    if (d.reading) return // already being read; whoever waits looks again when it is done
    d.reading = true
    background {
        var failure: Exception? = null
        val text = try { readText(m.mime, m.bytes) } catch (e: Exception) { failure = e; null }
        synchronized(store) {
            d.reading = false
            if (text != null && d.text == null) d.text = text
            then(d, failure)
        }
    }
}

// ── schedules ────────────────────────────────────────────────────────────────

/** The schedule rows a text names: each line with an interval, its title cut from the line, its page. */
fun readSchedule(text: String): List<ScheduleRowRec> {
    val rows = mutableListOf<ScheduleRowRec>()
    text.split('\u000c').forEachIndexed { page, pageText ->
        for (raw in pageText.lines()) {
            val line = raw.trim().trimStart('•', '-', '*', '·', ' ').trim()
            if (line.length < 6) continue
            val (months, phrase) = intervalIn(line) ?: continue
            if (months !in 1..120) continue
            val title = withoutInterval(line, phrase).take(120)
            if (rows.any { fold(it.title) == fold(title) }) continue
            val notes = if (fold(title) != fold(line)) listOf("В документе: «${line.take(160)}»") else emptyList()
            rows += ScheduleRowRec(title, months, page + 1, notes)
        }
    }
    return rows.take(SCHEDULE_ROWS)
}

/** The document's schedule as it stands now: a running read settles once the text is in and a moment has passed. */
private fun DocumentRec.settle() {
    if (scheduleState != "running" || reading) return
    if (scheduleReadyAt?.isAfter(now()) == true) return
    val t = text
    if (t == null) { scheduleState = "failed"; return }
    scheduleRows = readSchedule(t)
    scheduleState = if (scheduleRows.isEmpty()) "empty" else "ready"
}

fun Prop.scheduleWire(d: DocumentRec): Wire.Schedule {
    d.settle()
    val asset = d.assetId?.let { assets[it] }?.takeIf { it.mergedInto == null }
    val live = asset?.let { a -> reminders.values.filter { it.assetId == a.id && it.enabled } }.orEmpty()
    val defaults = asset?.let { kindBySlug(it.kind)?.defaults }.orEmpty()
        .filter { line -> live.none { fold(it.title) == fold(defaultTitle(line)) } }
    val today = today()
    val lead = when (d.scheduleState) {
        "running" -> "Читаем документ и ищем строки с периодичностью…"
        "ready" -> "Нашли строк с периодичностью: ${d.scheduleRows.size}. Отметьте, о чём напоминать, и проверьте сроки."
        "empty" -> "В документе не нашлось строк с периодичностью вроде «раз в год» или «каждые 6 месяцев»."
        "applied" -> "Напоминания заведены: ${d.scheduleApplied}."
        "failed" -> "Не получилось прочитать файл. Попробуйте ещё раз или загрузите файл с текстом."
        else -> "Найдём в документе, что и как часто обслуживать, и заведём напоминания."
    }
    return Wire.Schedule(
        documentId = d.id.toString(), heading = d.title, rawState = d.scheduleState, lead = lead,
        extract = d.scheduleState in setOf("absent", "empty", "failed", "applied"),
        linkNeeded = asset == null,
        rows = if (d.scheduleState == "ready") d.scheduleRows.mapIndexed { i, r ->
            ScheduleRow(
                index = i, title = r.title, checked = true,
                due = (r.intervalMonths?.let { today.plusMonths(it.toLong()) } ?: today).toString(),
                needsInterval = r.intervalMonths == null, notes = r.notes, intervalMonths = r.intervalMonths, page = r.page,
            )
        } else emptyList(),
        defaults = defaults, today = today.toString(), intervalOptions = intervalOptions,
        retryAfterMs = POLL_MS.takeIf { d.scheduleState == "running" }, assetId = asset?.id?.toString(),
        models = live.map { r -> r.title + (r.intervalMonths?.let { " — ${fold(intervalLabel(it))}" } ?: "") }.ifEmpty { null },
    )
}

/** A typical-upkeep line's title: «Обслуживание котла — раз в год…» → «Обслуживание котла». */
fun defaultTitle(line: String): String = line.substringBefore(" — ").trim()

private fun Call.documentOf(prop: Prop): DocumentRec = prop.documents[id("d")] ?: notFound("Документ не найден")

fun Routes.documents() {
    for (path in listOf("properties/{p}/documents", "properties/{p}/assets/{a}/documents")) get(path) {
        val prop = property
        val a = scopeAsset(prop)
        val items = prop.documents.values.filter { a == null || it.assetId == a.id }.sortedByDescending { it.createdAt }
        ok(Documents(items.map { prop.documentWire(it) }, documentTypes, prop.linkOptions(), a?.let { "asset:${it.id}" }))
    }

    post("properties/{p}/documents") {
        val prop = property
        val req = json<DocumentCreate>()
        once(req.clientEventId) {
            val errors = mutableMapOf<String, String>()
            val m = prop.media[req.mediaId]?.takeIf { it.mime == "application/pdf" || it.mime.startsWith("image/") }
            if (m == null) errors["document_file"] = "Файл не найден — выберите его ещё раз"
            if (req.documentType.isBlank()) errors["document_type"] = "Выберите, что это за документ"
            else if (documentTypes.none { it.value == req.documentType }) errors["document_type"] = "Такого типа нет — выберите из списка"
            if (req.documentTitle.isBlank()) errors["document_title"] = "Введите название"
            errors.limit("document_title", req.documentTitle, 120)
            val issued = req.documentIssued.clean()?.let { parseDay(it) ?: run { errors["document_issued"] = "Такой даты нет. Введите ДД.ММ.ГГГГ."; null } }
            val valid = req.documentValid.clean()?.let { parseDay(it) ?: run { errors["document_valid"] = "Такой даты нет. Введите ДД.ММ.ГГГГ."; null } }
            if (issued != null && issued.isAfter(today())) errors["document_issued"] = "Эта дата ещё не наступила"
            if (issued != null && valid != null && valid.isBefore(issued)) errors["document_valid"] = "Раньше даты выдачи"
            var asset: AssetRec? = null
            var work: WorkRec? = null
            req.documentLink.clean()?.let { link ->
                when {
                    link.startsWith("work:") -> work = uuidOrNull(link.removePrefix("work:"))?.let { prop.works[it] }
                        ?: run { errors["document_link"] = "Этой работы больше нет — выберите другое"; null }
                    else -> asset = prop.assetField(link, "document_link", errors)
                }
            }
            check(errors)
            prop.documents.values.firstOrNull { it.mediaId == m!!.id }?.let { twin ->
                throw Fail(409, Error.Code.duplicate, "Файл уже сохранён", detail = "Этот файл уже лежит в документах как «${twin.title}».",
                    fields = mapOf("document_file" to "Этот файл уже лежит в документах как «${twin.title}»."))
            }
            val d = DocumentRec(newId(), req.documentType, req.documentTitle.trim(), m!!.id, issued, valid, assetId = asset?.id ?: work?.assetId)
            d.workId = work?.id
            prop.documents[d.id] = d
            work?.let { if (it.documentId == null) it.documentId = d.id }
            server.readDocument(prop, d) { doc, _ ->
                val t = doc.text ?: return@readDocument
                if (doc.model == null) doc.model = findModel(t)?.first
                if (doc.manufacturer == null) doc.manufacturer = findMaker(t)?.takeIf { it.second == tech.dorvinix.dpp.api.model.DraftField.Band.prefill }?.first?.first
                // A manual's rows also serve other cards of the same model (part 1's model-schedule offer).
                if (doc.type == "manual" && doc.scheduleRows.isEmpty()) doc.scheduleRows = readSchedule(t)
            }
            ok(prop.documentWire(d), 201)
        }
    }

    delete("properties/{p}/documents/{d}") {
        val prop = property
        val d = prop.documents.remove(id("d")) ?: notFound("Документ не найден")
        prop.works.values.filter { it.documentId == d.id }.forEach { it.documentId = null }
        noContent()
    }

    post("properties/{p}/documents/{d}/link") {
        val prop = property
        val d = documentOf(prop)
        val req = json<DocumentLinkCreate>()
        val a = prop.assets[req.assetId]
            ?: throw Fail(422, Error.Code.invalid, "Карточки нет", detail = "Этой карточки больше нет — обновите список.",
                fields = mapOf("asset_id" to "Этой карточки больше нет — обновите список."))
        val target = prop.assetField(a.id.toString(), "asset_id", mutableMapOf())!!
        if (d.assetId != target.id) {
            d.assetId = target.id
            d.revision++
        }
        ok(prop.documentWire(d))
    }

    get("properties/{p}/documents/{d}/schedule") {
        val prop = property
        ok(prop.scheduleWire(documentOf(prop)))
    }

    post("properties/{p}/documents/{d}/schedule/extract") {
        val prop = property
        val d = documentOf(prop)
        d.settle()
        if (d.scheduleState != "running") {
            d.scheduleState = "running"
            d.scheduleReadyAt = now().plusSeconds(1)
            d.scheduleAsset = d.assetId
            d.scheduleRows = emptyList()
            d.revision++
            server.readDocument(prop, d)
        }
        ok(prop.scheduleWire(d))
    }

    post("properties/{p}/documents/{d}/schedule/apply") {
        val prop = property
        val d = documentOf(prop)
        val req = json<ScheduleApply>()
        once(req.clientEventId) {
            d.settle()
            if (d.scheduleState != "ready" || d.scheduleAsset != d.assetId || req.rows.any { it.index !in d.scheduleRows.indices })
                conflict(Error.Code.stale, "Регламент изменился",
                    "Документ успели изменить или регламент уже применили — проверьте строки ещё раз.")
            if (req.rows.isEmpty()) invalid(mapOf("rows" to "Отметьте хотя бы одну строку"), "Нечего применять")
            val errors = mutableMapOf<String, String>()
            req.rows.forEach { r ->
                if (r.title.isBlank()) errors["title"] = "Напишите, что делать (строка ${r.index + 1})"
                val due = parseDay(r.due)
                if (due == null) errors["due"] = "Такой даты нет. Введите ДД.ММ.ГГГГ. (строка ${r.index + 1})"
                if (r.interval != null && r.interval!!.toIntOrNull()?.takeIf { it in 1..120 } == null)
                    errors["interval"] = "Выберите, как часто повторять (строка ${r.index + 1})"
            }
            check(errors)
            val source = "${documentTypeTitle(d.type)} «${d.title}»"
            req.rows.forEach { r ->
                val rem = ReminderRec(newId(), r.title.trim(), parseDay(r.due)!!, r.interval?.toInt(), d.assetId, source = source)
                d.scheduleRows.getOrNull(r.index)?.page?.let { rem.basis = "$source, страница $it" }
                prop.reminders[rem.id] = rem
            }
            d.scheduleApplied = req.rows.size
            d.scheduleState = "applied"
            d.assetId?.let { prop.assets[it] }?.doneSchedules?.add(d.mediaId)
            ok(prop.scheduleWire(d))
        }
    }
}
