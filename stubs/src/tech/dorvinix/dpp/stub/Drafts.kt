// Stand-in for the server's recognition drafts: the review queue, confirming a nameplate draft into
// a new or an existing equipment card, confirming a document draft (optionally with a work), rejecting.
package tech.dorvinix.dpp.stub

import java.util.UUID
import tech.dorvinix.dpp.api.model.DocumentDraftConfirm
import tech.dorvinix.dpp.api.model.Draft
import tech.dorvinix.dpp.api.model.DraftConfirm
import tech.dorvinix.dpp.api.model.DraftDocument
import tech.dorvinix.dpp.api.model.DraftField
import tech.dorvinix.dpp.api.model.DraftLink
import tech.dorvinix.dpp.api.model.DraftWork
import tech.dorvinix.dpp.api.model.Drafts
import tech.dorvinix.dpp.api.model.Error
import tech.dorvinix.dpp.api.model.MergeCandidate
import tech.dorvinix.dpp.api.model.MergeTarget
import tech.dorvinix.dpp.api.model.Settled

private const val DRAFTS_CAP = 10

private fun DraftRec.value(key: String): String? = fields.firstOrNull { it.key == key }?.value?.clean()
private fun same(x: String?, y: String?) = x != null && y != null && fold(x) == fold(y)

/** The card a nameplate draft would complete: the card it was shot from, or one with the same serial number. */
private fun Prop.targetFor(d: DraftRec): Pair<AssetRec, MergeTarget.Match?>? {
    val serial = d.value("serial")
    d.assetId?.let { assets[it] }?.takeIf { it.mergedInto == null }
        ?.let { return it to (MergeTarget.Match.serial.takeIf { _ -> same(it.serial, serial) }) }
    return liveAssets().firstOrNull { same(it.serial, serial) }?.let { it to MergeTarget.Match.serial }
}

private fun Prop.candidatesFor(d: DraftRec): List<AssetRec> {
    val kind = d.value("kind")?.let(::normalKind)
    val maker = d.value("manufacturer")
    val model = d.value("model")
    return liveAssets().filter { a -> (kind != null && a.kind == kind && (maker == null || a.manufacturer == null || same(a.manufacturer, maker))) || same(a.model, model) }
}

/** A card the document mentions by its model or serial number. */
private fun Prop.linkFor(d: DraftRec): AssetRec? {
    val f = fold(d.text)
    return liveAssets().firstOrNull { a ->
        listOfNotNull(a.serial, a.model).any { it.length >= 3 && fold(it) in f }
    }
}

fun Call.draftWire(prop: Prop, d: DraftRec): Draft {
    val m = prop.media[d.mediaId]
    val image = m?.mime?.startsWith("image/") == true
    val base = Draft(
        id = d.id, kind = Draft.Kind.valueOf(d.kind), message = d.message,
        thumbUrl = m?.let { thumbUrl(it.id) }, photoUrl = m?.takeIf { image }?.let { originalUrl(it.id) },
        webUrl = "$origin/properties/${prop.id}/drafts/${d.id}",
    )
    return when (d.kind) {
        "nameplate" -> {
            val target = prop.targetFor(d)
            base.copy(
                title = d.value("title"), fields = d.fields, locationId = target?.first?.locationId,
                merge = target?.let { (a, match) -> MergeTarget(a.id, a.title, match) },
                askCandidates = if (target != null) null
                else prop.candidatesFor(d).map { MergeCandidate(it.id, it.title, prop.placeText(it.locationId)) }.ifEmpty { null },
            )
        }
        "document" -> {
            val link = prop.linkFor(d)
            val work = workIn(d.text)?.takeIf { d.value("document_type") in setOf("act", "receipt", "invoice", "contract") }
            base.copy(
                title = d.value("document_title"),
                document = DraftDocument(
                    fields = d.fields, typeOptions = documentTypes, items = receiptItems(d.text),
                    link = link?.let { DraftLink("asset:${it.id}", it.id, it.title) },
                    work = work?.let { (kind, line) ->
                        DraftWork(
                            listOf(
                                DraftField("work_kind", "Что делали", kind, DraftField.Band.highlight, quote = line),
                                DraftField("performed", "Когда", d.value("document_issued").orEmpty(),
                                    if (d.value("document_issued") != null) DraftField.Band.prefill else DraftField.Band.empty),
                                DraftField("cost", "Сколько стоило, ₽", d.value("document_amount").orEmpty(),
                                    if (d.value("document_amount") != null) DraftField.Band.prefill else DraftField.Band.empty),
                                DraftField("contractor", "Кто делал", d.value("document_vendor").orEmpty(),
                                    if (d.value("document_vendor") != null) DraftField.Band.prefill else DraftField.Band.empty),
                                DraftField("description", "Что сделали", line, DraftField.Band.highlight, quote = line),
                            ),
                            workKinds, recordWork = d.value("document_type") == "act",
                        )
                    },
                ),
            )
        }
        else -> base.copy(title = "Не удалось разобрать")
    }
}

private fun Call.openDraft(prop: Prop): DraftRec {
    val d = prop.drafts[id("d")] ?: notFound("Черновик не найден")
    if (d.state != "open") conflict(Error.Code.settled, "Уже разобрано", "Этот черновик уже подтвердили или убрали.")
    return d
}

fun Routes.drafts() {
    get("properties/{p}/drafts") {
        val prop = property
        val open = prop.drafts.values.filter { it.state == "open" }
        val asked = query["draft"]?.let(::uuidOrNull)?.let { id -> open.firstOrNull { it.id == id } }
        val shown = (listOfNotNull(asked) + open.filter { it != asked }).take(DRAFTS_CAP)
        if (query["opened"] == "true") shown.forEach { it.opened = true }
        ok(
            Drafts(
                items = shown.map { draftWire(prop, it) }, capped = open.size > shown.size,
                improveCount = prop.liveAssets().count { it.locationId == null }, parked = 0, propertyTitle = prop.title,
            ),
        )
    }

    post("properties/{p}/drafts/{d}/confirm") {
        val prop = property
        val req = json<DraftConfirm>()
        once(req.clientEventId) {
            val d = openDraft(prop)
            if (d.kind != "nameplate") invalid(mapOf("kind" to "Этот черновик подтверждается иначе"))
            val targetId: UUID? = if (req.merge) req.mergeTargetId ?: prop.targetFor(d)?.first?.id else req.mergeAsk
            val errors = mutableMapOf<String, String>()
            // The kind is checked only where a new card is made: a card written into keeps its own.
            prop.checkAsset(errors, req.kind.takeIf { targetId == null }, req.title, req.installed, req.warrantyUntil, req.locationId, null)
            if (errors.isNotEmpty()) invalid(errors)
            val tags = prop.resolveTags(req.assetTags, req.assetNewTag)
            val photo = d.mediaId.takeIf { prop.media[it]?.mime?.startsWith("image/") == true }
            val settled = if (targetId != null) {
                val target = prop.assets[targetId]
                if (target == null || target.mergedInto != null)
                    conflict(Error.Code.merge_gone, "Карточки больше нет", "Карточку, в которую дописывали, убрали или объединили.")
                if (target.serial != null && req.serial.clean() != null && !same(target.serial, req.serial))
                    throw Fail(409, Error.Code.merge_mismatch, "Серийные номера не совпадают",
                        detail = "На шильдике ${req.serial!!.trim()}, а в карточке «${target.title}» — ${target.serial}.",
                        merge = MergeTarget(target.id, target.title))
                // Complete the card: only what it does not know yet.
                if (target.manufacturer == null) target.manufacturer = req.manufacturer.clean()
                if (target.model == null) target.model = req.model.clean()
                if (target.serial == null) target.serial = req.serial.clean()
                if (target.installed == null) target.installed = req.installed.clean()
                if (target.warrantyUntil == null) target.warrantyUntil = parseDay(req.warrantyUntil)
                if (target.locationId == null) target.locationId = req.locationId
                if (target.coverMediaId == null) target.coverMediaId = photo
                tags?.forEach { if (it !in target.tags) target.tags += it }
                target.version++
                Settled(target.title, true, "Дописали в карточку «${target.title}».", emptyList(), assetId = target.id)
            } else {
                val twin = prop.liveAssets().firstOrNull { same(it.serial, req.serial.clean()) }
                if (twin != null && !req.mergeOffered)
                    throw Fail(409, Error.Code.duplicate, "Такое устройство уже есть",
                        detail = "Серийный номер совпадает с карточкой «${twin.title}».",
                        merge = MergeTarget(twin.id, twin.title, MergeTarget.Match.serial))
                val a = createAsset(prop, req.kind, req.title, req.manufacturer, req.model, req.serial, req.installed,
                    req.warrantyUntil, req.locationId, tags, null, photo)
                Settled(a.title, false, "Карточка «${a.title}» заведена.", kindBySlug(a.kind)?.defaults.orEmpty(), assetId = a.id)
            }
            d.state = "settled"
            ok(settled)
        }
    }

    post("properties/{p}/drafts/{d}/confirm/documents") {
        val prop = property
        val d = openDraft(prop)
        if (d.kind != "document") invalid(mapOf("document_type" to "Это не документ"))
        val req = json<DocumentDraftConfirm>()
        val errors = mutableMapOf<String, String>()
        if (documentTypes.none { it.value == req.documentType }) errors["document_type"] = "Выберите, что это за бумага"
        if (req.documentTitle.isBlank()) errors["document_title"] = "Введите название"
        if (req.documentIssued.clean() != null && parseDay(req.documentIssued) == null) errors["document_issued"] = "Такой даты нет. Введите ДД.ММ.ГГГГ."
        if (req.documentValid.clean() != null && parseDay(req.documentValid) == null) errors["document_valid"] = "Такой даты нет. Введите ДД.ММ.ГГГГ."
        val amountRe = Regex("""\d[\d ]*([.,]\d{1,2})?""")
        if (req.documentAmount.clean()?.let { amountRe.matches(it) } == false) errors["document_amount"] = "Введите сумму числом"
        val link = req.documentLink.clean()?.let { v ->
            uuidOrNull(v.removePrefix("asset:"))?.let { prop.assets[it] }?.takeIf { it.mergedInto == null }
                ?: run { errors["document_link"] = "Этой карточки больше нет"; null }
        }
        val performed = if (req.recordWork) parsePartial(req.performed) else null
        if (req.recordWork) {
            if (workKinds.none { it.value == req.workKind }) errors["work_kind"] = "Выберите, что делали"
            if (performed == null) errors["performed"] = "Когда: 2019, 05.2019 или 17.05.2019"
            if (req.cost.clean()?.let { amountRe.matches(it) } == false) errors["cost"] = "Введите сумму числом"
        }
        if (errors.isNotEmpty()) invalid(errors)
        val maker = findMaker(d.text)?.takeIf { it.second == DraftField.Band.prefill }?.first?.first
        val doc = DocumentRec(
            newId(), req.documentType, req.documentTitle.trim(), d.mediaId, parseDay(req.documentIssued), parseDay(req.documentValid),
            req.documentVendor.clean(), req.documentAmount.clean(), assetId = link?.id, text = d.text,
            manufacturer = maker, model = findModel(d.text)?.first,
            scheduleRows = if (req.documentType == "manual") scheduleRows(d.text) else emptyList(),
        )
        prop.documents[doc.id] = doc
        if (req.recordWork) {
            val w = WorkRec(newId(), req.workKind!!, workKindTitle(req.workKind!!), performed!!.first, performed.second,
                req.contractor.clean(), req.cost.clean(), req.description.clean(), link?.id, doc.id)
            prop.works[w.id] = w
            doc.workId = w.id
        }
        d.state = "settled"
        val message = "Документ «${doc.title}» сохранён." + if (req.recordWork) " Работа записана в историю." else ""
        ok(Settled(doc.title, false, message, emptyList(), assetId = link?.id, documentId = doc.id))
    }

    post("properties/{p}/drafts/{d}/reject") {
        val prop = property
        openDraft(prop).state = "rejected"
        noContent()
    }
}
