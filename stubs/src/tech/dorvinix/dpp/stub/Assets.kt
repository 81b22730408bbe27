// Stand-in for the server's equipment cards: list, card, create, edit form and versioned patch,
// merging duplicate cards (and undo), the improve queue, and the manual / model-schedule offers
// computed from the manuals the account already holds.
package tech.dorvinix.dpp.stub

import java.util.UUID
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.AssetCreate
import tech.dorvinix.dpp.api.model.AssetForm
import tech.dorvinix.dpp.api.model.AssetFormValues
import tech.dorvinix.dpp.api.model.AssetPatch
import tech.dorvinix.dpp.api.model.AssetRow
import tech.dorvinix.dpp.api.model.Assets
import tech.dorvinix.dpp.api.model.Error
import tech.dorvinix.dpp.api.model.Improve
import tech.dorvinix.dpp.api.model.ImproveItem
import tech.dorvinix.dpp.api.model.ManualOfferRef
import tech.dorvinix.dpp.api.model.MergeCandidate
import tech.dorvinix.dpp.api.model.MergeOptions
import tech.dorvinix.dpp.api.model.MergeRequest
import tech.dorvinix.dpp.api.model.MergeTarget
import tech.dorvinix.dpp.api.model.ModelSchedule
import tech.dorvinix.dpp.api.model.ModelScheduleApply
import tech.dorvinix.dpp.api.model.ModelScheduleRow
import tech.dorvinix.dpp.api.model.ScheduleOffer

// ── wire shapes ──────────────────────────────────────────────────────────────

fun Prop.row(a: AssetRec) = AssetRow(a.id, a.title, a.status, a.kind, kindTitle(a.kind), placeText(a.locationId), a.coverMediaId?.let(::thumbUrl))

fun Call.assetWire(prop: Prop, a: AssetRec): Wire.Asset {
    val manual = manualFor(prop, a)
    val schedule = scheduleFor(prop, a)
    return Wire.Asset(
        id = a.id.toString(), title = a.title, status = a.status, kind = a.kind, kindTitle = kindTitle(a.kind),
        place = prop.placeText(a.locationId), manufacturer = a.manufacturer, model = a.model, serial = a.serial,
        installed = parsePartial(a.installed)?.let { (d, p) -> partialWire(d, p) },
        warrantyUntil = a.warrantyUntil?.atStart(), coverMediaId = a.coverMediaId?.toString(),
        thumbUrl = a.coverMediaId?.let(::thumbUrl), webUrl = "$origin/properties/${prop.id}/assets/${a.id}",
        manualOffer = manual?.let { d ->
            Wire.ManualOffer(d.id.toString(), "offer", "$origin${originalUrl(d.mediaId)}", d.title, header("Host"))
        },
        scheduleOffer = schedule?.let { ScheduleOffer(it.id, it.scheduleRows.size, it.title) },
        merged = prop.assets.values.filter { it.mergedInto == a.id }
            .map { Wire.MergedRef(it.id.toString(), it.title) }.ifEmpty { null },
    )
}

fun tagsFingerprint(a: AssetRec): String = a.tags.map { it.toString() }.sorted().joinToString(",").hashCode().toUInt().toString(16)

/** The live card `{a}`; a card merged into another answers `merged` with the surviving card. */
fun Call.liveAsset(prop: Prop, id: UUID = id("a")): AssetRec {
    val a = prop.assets[id] ?: notFound("Карточка не найдена")
    if (a.mergedInto == null) return a
    var target = a
    while (target.mergedInto != null) target = prop.assets.getValue(target.mergedInto!!)
    throw Fail(409, Error.Code.merged, "Карточка объединена", detail = "Карточка объединена с «${target.title}».",
        merge = MergeTarget(target.id, target.title))
}

fun stale(): Nothing = conflict(Error.Code.stale, "Карточку успели изменить",
    "Карточку изменили на другом устройстве — проверьте поля и сохраните ещё раз.")

// ── validation shared with draft confirm ─────────────────────────────────────

/** The kind as stored: a dictionary slug when it names one (by slug or title), else the text as typed. */
fun normalKind(kind: String): String {
    val t = kind.trim()
    return assetKinds.firstOrNull { it.slug == t || fold(it.title) == fold(t) }?.slug ?: t
}

/** Checks the typed values of a card; [errors] collects field messages. Null arguments are "not given". */
fun Prop.checkAsset(
    errors: MutableMap<String, String>, kind: String?, title: String?, installed: String?, warranty: String?,
    locationId: UUID?, cover: UUID?,
) {
    if (kind != null && kind.isBlank()) errors["kind"] = "Укажите вид оборудования"
    if (kind != null && kind.length > 80) errors["kind"] = "Не длиннее 80 знаков"
    if (title != null && title.isBlank()) errors["title"] = "Введите название"
    if (title != null && title.length > 120) errors["title"] = "Не длиннее 120 знаков"
    if (!installed.isNullOrBlank() && parsePartial(installed) == null) errors["installed"] = "Введите год, месяц.год или полную дату"
    if (!warranty.isNullOrBlank() && parseDay(warranty) == null) errors["warranty_until"] = "Такой даты нет. Введите ДД.ММ.ГГГГ."
    if (locationId != null && locationId !in places) errors["location_id"] = "Такого места нет — обновите список"
    if (cover != null && media[cover]?.mime?.startsWith("image/") != true) errors["cover_media_id"] = "Такого фото нет"
}

fun Call.createAsset(
    prop: Prop, kind: String, title: String, manufacturer: String?, model: String?, serial: String?, installed: String?,
    warranty: String?, locationId: UUID?, tags: List<UUID>?, newTag: String?, cover: UUID?,
): AssetRec {
    val errors = mutableMapOf<String, String>()
    prop.checkAsset(errors, kind, title, installed, warranty, locationId, cover)
    if (errors.isNotEmpty()) invalid(errors)
    val a = AssetRec(
        newId(), normalKind(kind), title.trim(), manufacturer.clean(), model.clean(), serial.clean(), installed.clean(),
        parseDay(warranty), locationId, prop.resolveTags(tags, newTag).orEmpty().toMutableList(), cover,
    )
    prop.assets[a.id] = a
    return a
}

// ── offers from stored manuals ───────────────────────────────────────────────

private fun same(x: String?, y: String?) = x != null && y != null && fold(x) == fold(y)

/** The model a document is for: its own (read from the file) or that of the card it is linked to. */
fun Prop.docModel(d: DocumentRec): Pair<String?, String?> {
    val linked = d.assetId?.let { assets[it] }
    return (d.manufacturer ?: linked?.manufacturer) to (d.model ?: linked?.model)
}

/** Manuals of this card's model across the account, each with its property. */
private fun Call.manualsOfModel(a: AssetRec): List<Pair<Prop, DocumentRec>> {
    if (a.model.isNullOrBlank()) return emptyList()
    return account.properties.values.flatMap { p ->
        p.documents.values.filter { d ->
            val (maker, model) = p.docModel(d)
            d.type == "manual" && same(model, a.model) && (maker == null || a.manufacturer == null || same(maker, a.manufacturer))
        }.map { p to it }
    }
}

/** A manual stored for the same model, offered to a card that has no manual yet. */
fun Call.manualFor(prop: Prop, a: AssetRec): DocumentRec? {
    if (prop.documents.values.any { it.assetId == a.id && it.type == "manual" }) return null
    return manualsOfModel(a).map { it.second }.firstOrNull { it.assetId != a.id && it.mediaId !in a.dismissedManuals }
}

/** A manual of this model whose schedule rows this card has not applied or dismissed yet. */
fun Call.scheduleFor(prop: Prop, a: AssetRec): DocumentRec? =
    manualsOfModel(a).map { it.second }
        .sortedByDescending { it.assetId == a.id }
        .firstOrNull { it.scheduleRows.isNotEmpty() && it.mediaId !in a.doneSchedules }

// ── merge ────────────────────────────────────────────────────────────────────

private fun Prop.linked(id: UUID): List<Pair<String, List<Any>>> = listOf(
    "Работы" to works.values.filter { it.assetId == id },
    "Случаи" to incidents.values.filter { it.assetId == id },
    "Документы" to documents.values.filter { it.assetId == id },
    "Напоминания" to reminders.values.filter { it.assetId == id && it.enabled },
    "Заметки" to notes.values.filter { it.assetId == id },
)

private fun Any.moveTo(target: UUID?) {
    when (this) {
        is WorkRec -> assetId = target
        is IncidentRec -> assetId = target
        is DocumentRec -> assetId = target
        is ReminderRec -> assetId = target
        is NoteRec -> assetId = target
    }
}

private fun similarTitle(x: String, y: String): Boolean {
    val words = { s: String -> fold(s).split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 4 }.toSet() }
    return (words(x) intersect words(y)).isNotEmpty()
}

fun Prop.mergeCandidates(a: AssetRec): List<AssetRec> = liveAssets().filter { o ->
    o.id != a.id && (o.kind == a.kind || similarTitle(o.title, a.title) ||
        (same(o.model, a.model) && (o.manufacturer == null || same(o.manufacturer, a.manufacturer))))
}

/** Merges [source] into [target]: empty fields of the target are filled, linked records move over. */
fun Prop.merge(source: AssetRec, target: AssetRec) {
    val filled = mutableListOf<String>()
    fun <T> fill(name: String, get: AssetRec.() -> T?, set: AssetRec.(T?) -> Unit) {
        if (target.get() == null && source.get() != null) { target.set(source.get()); filled += name }
    }
    fill("manufacturer", { manufacturer }, { manufacturer = it })
    fill("model", { model }, { model = it })
    fill("serial", { serial }, { serial = it })
    fill("installed", { installed }, { installed = it })
    fill("warranty", { warrantyUntil }, { warrantyUntil = it })
    fill("location", { locationId }, { locationId = it })
    fill("cover", { coverMediaId }, { coverMediaId = it })
    val moved = linked(source.id).flatMap { it.second }
    moved.forEach { it.moveTo(target.id) }
    source.mergedInto = target.id
    source.version++
    target.version++
    merges[source.id] = MergeRec(source.id, target.id, filled, moved)
}

// ── routes ───────────────────────────────────────────────────────────────────

fun Routes.assets() {
    get("properties/{p}/assets") {
        val prop = property
        ok(Assets(prop.liveAssets().sortedBy { fold(it.title) }.map { prop.row(it) }))
    }

    post("properties/{p}/assets") {
        val prop = property
        val req = json<AssetCreate>()
        once(req.clientEventId) {
            val a = createAsset(prop, req.kind, req.title, req.manufacturer, req.model, req.serial, req.installed,
                req.warrantyUntil, req.locationId, req.assetTags, req.assetNewTag, req.coverMediaId)
            ok(assetWire(prop, a), 201)
        }
    }

    get("properties/{p}/assets/{a}") {
        val prop = property
        ok(assetWire(prop, liveAsset(prop)))
    }

    get("properties/{p}/assets/{a}/form") {
        val prop = property
        val a = liveAsset(prop)
        ok(
            AssetForm(
                AssetFormValues(
                    a.kind, a.title, a.manufacturer.orEmpty(), a.model.orEmpty(), a.serial.orEmpty(), a.installed.orEmpty(),
                    a.warrantyUntil?.toString().orEmpty(), a.locationId?.toString().orEmpty(), a.coverMediaId?.toString(),
                ),
                a.tags.toList(), a.version.toString(), tagsFingerprint(a), a.coverMediaId?.let(::thumbUrl),
            ),
        )
    }

    patch("properties/{p}/assets/{a}") {
        val prop = property
        val a = liveAsset(prop)
        val req = json<AssetPatch>()
        if (req.version != a.version.toString()) stale()
        if (req.tagsFingerprint != null && req.tagsFingerprint != tagsFingerprint(a)) stale()
        val cover = req.coverMediaId?.let { c -> if (c.isBlank()) null else uuidOrNull(c) ?: invalid(mapOf("cover_media_id" to "Такого фото нет")) }
        val errors = mutableMapOf<String, String>()
        prop.checkAsset(errors, req.kind, req.title, req.installed, req.warrantyUntil, req.locationId, cover)
        if (errors.isNotEmpty()) invalid(errors)
        val tags = prop.resolveTags(req.assetTags ?: a.tags.takeIf { req.assetNewTag != null }, req.assetNewTag)
        req.kind?.let { a.kind = normalKind(it) }
        req.title?.let { a.title = it.trim() }
        req.manufacturer?.let { a.manufacturer = it.clean() }
        req.model?.let { a.model = it.clean() }
        req.serial?.let { a.serial = it.clean() }
        req.installed?.let { a.installed = it.clean() }
        req.warrantyUntil?.let { a.warrantyUntil = parseDay(it) }
        req.locationId?.let { a.locationId = it }
        req.coverMediaId?.let { a.coverMediaId = cover }
        tags?.let { a.tags = it.toMutableList() }
        a.version++
        ok(assetWire(prop, a))
    }

    get("properties/{p}/improve") {
        val prop = property
        val items = prop.liveAssets().filter { it.locationId == null }.map {
            ImproveItem(it.id, it.title, it.version.toString(), it.kind, kindTitle(it.kind), it.coverMediaId?.let(::thumbUrl))
        }
        ok(Improve(items, prop.places.isNotEmpty()))
    }

    // Merge
    get("properties/{p}/assets/{a}/merge") {
        val prop = property
        val a = liveAsset(prop)
        ok(
            MergeOptions(
                prop.mergeCandidates(a).map { MergeCandidate(it.id, it.title, prop.placeText(it.locationId)) },
                prop.linked(a.id).filter { it.second.isNotEmpty() }.map { (what, list) -> "$what: ${list.size}" },
            ),
        )
    }

    post("properties/{p}/assets/{a}/merge") {
        val prop = property
        val source = liveAsset(prop)
        val req = json<MergeRequest>()
        if (req.targetId == source.id) invalid(mapOf("target_id" to "Выберите другую карточку"))
        val target = prop.assets[req.targetId]
        if (target == null || target.mergedInto != null)
            conflict(Error.Code.merge_gone, "Карточки больше нет", "Эту карточку уже убрали или объединили — выберите другую.")
        prop.merge(source, target)
        ok(Wire.Merged(assetWire(prop, target), source.id.toString()))
    }

    post("properties/{p}/assets/{a}/merge/undo") {
        val prop = property
        val source = prop.assets[id("a")] ?: notFound("Карточка не найдена")
        val rec = prop.merges[source.id]
        if (source.mergedInto == null || rec == null) conflict(Error.Code.conflict, "Карточка не объединена", "Эта карточка уже возвращена.")
        val target = prop.assets.getValue(rec.targetId)
        if (target.mergedInto != null)
            conflict(Error.Code.conflict, "Вернуть не получится", "Карточку «${target.title}» уже объединили с другой.")
        for (f in rec.filled) when (f) {
            "manufacturer" -> if (target.manufacturer == source.manufacturer) target.manufacturer = null
            "model" -> if (target.model == source.model) target.model = null
            "serial" -> if (target.serial == source.serial) target.serial = null
            "installed" -> if (target.installed == source.installed) target.installed = null
            "warranty" -> if (target.warrantyUntil == source.warrantyUntil) target.warrantyUntil = null
            "location" -> if (target.locationId == source.locationId) target.locationId = null
            "cover" -> if (target.coverMediaId == source.coverMediaId) target.coverMediaId = null
        }
        val stillThere = prop.linked(target.id).flatMap { it.second }.toSet()
        rec.moved.filter { it in stillThere }.forEach { it.moveTo(source.id) }
        source.mergedInto = null
        source.version++
        target.version++
        prop.merges.remove(source.id)
        ok(Wire.Restored(assetWire(prop, source), assetWire(prop, target)))
    }

    // Manual offers
    post("properties/{p}/assets/{a}/manual") {
        val prop = property
        val a = liveAsset(prop)
        val offer = json<ManualOfferRef>().offerId
        val doc = manualFor(prop, a)?.takeIf { it.id == offer }
            ?: notFound("Предложение больше не действует")
        if (doc.assetId == null && doc.id in prop.documents) {
            doc.assetId = a.id // a loose manual of this property: just link it
        } else {
            // Linked to another card or kept in another property: the card gets its own copy of the file.
            val copy = DocumentRec(
                newId(), "manual", doc.title, doc.mediaId, doc.issued, doc.validUntil, assetId = a.id, text = doc.text,
                manufacturer = doc.manufacturer ?: a.manufacturer, model = doc.model ?: a.model, scheduleRows = doc.scheduleRows,
            )
            if (copy.mediaId !in prop.media) account.media(copy.mediaId)?.let { prop.media[it.id] = it }
            prop.documents[copy.id] = copy
        }
        ok(assetWire(prop, a))
    }

    post("properties/{p}/assets/{a}/manual/dismiss") {
        val prop = property
        val a = liveAsset(prop)
        val offer = json<ManualOfferRef>().offerId
        val doc = manualFor(prop, a)?.takeIf { it.id == offer } ?: notFound("Предложение больше не действует")
        a.dismissedManuals += doc.mediaId
        ok(assetWire(prop, a))
    }

    // Model schedule
    get("properties/{p}/assets/{a}/model-schedule") {
        val prop = property
        val a = liveAsset(prop)
        val doc = scheduleFor(prop, a) ?: notFound("Регламента для этой модели нет")
        val today = today()
        ok(
            ModelSchedule(
                offerId = doc.id, assetId = a.id,
                heading = "Регламент ${listOfNotNull(a.manufacturer, a.model).joinToString(" ")}".trim(),
                lead = "Строки из инструкции к этой модели. Отметьте, о чём напоминать, и проверьте сроки.",
                manualApplied = doc.assetId == a.id,
                rows = doc.scheduleRows.mapIndexed { i, r ->
                    ModelScheduleRow(
                        index = i, title = r.title, checked = true,
                        due = (r.intervalMonths?.let { today.plusMonths(it.toLong()) } ?: today).toString(),
                        needsInterval = r.intervalMonths == null, notes = r.notes,
                        interval = r.intervalMonths?.toString(), page = r.page,
                    )
                },
                live = prop.reminders.values.filter { it.assetId == a.id && it.enabled }.map { it.title },
                today = today.toString(), intervalOptions = intervalOptions, source = doc.title,
            ),
        )
    }

    post("properties/{p}/assets/{a}/model-schedule/apply") {
        val prop = property
        val a = liveAsset(prop)
        val req = json<ModelScheduleApply>()
        once(req.clientEventId) {
            val doc = scheduleFor(prop, a)
            if (doc == null || doc.id != req.offerId)
                conflict(Error.Code.conflict, "Регламент изменился", "Предложение уже применено или убрано — обновите карточку.")
            if (req.rows.isEmpty()) invalid(mapOf("rows" to "Отметьте хотя бы одну строку"))
            val errors = mutableMapOf<String, String>()
            req.rows.forEach { r ->
                if (r.title.isBlank()) errors["title"] = "Напишите, что делать"
                if (parseDay(r.due) == null) errors["due"] = "Такой даты нет. Введите ДД.ММ.ГГГГ."
                if (r.interval != null && r.interval!!.toIntOrNull()?.takeIf { it in 1..120 } == null) errors["interval"] = "Выберите, как часто повторять"
            }
            if (errors.isNotEmpty()) invalid(errors)
            req.rows.forEach { r ->
                val rem = ReminderRec(newId(), r.title.trim(), parseDay(r.due)!!, r.interval?.toInt(), a.id, source = "Регламент модели")
                prop.reminders[rem.id] = rem
            }
            a.doneSchedules += doc.mediaId
            ok(assetWire(prop, a))
        }
    }

    post("properties/{p}/assets/{a}/model-schedule/dismiss") {
        val prop = property
        val a = liveAsset(prop)
        val offer = json<ManualOfferRef>().offerId
        val doc = scheduleFor(prop, a)?.takeIf { it.id == offer } ?: notFound("Предложение больше не действует")
        a.doneSchedules += doc.mediaId
        ok(assetWire(prop, a))
    }
}
