// Stand-in for the server's recognition: reads the text of an uploaded nameplate photo or document
// (Debian's tesseract for images, PDFBox for PDFs, tesseract again for scanned PDF pages) and turns
// it into a draft with plainly extracted fields.
package tech.dorvinix.dpp.stub

import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import tech.dorvinix.dpp.api.model.DraftField
import tech.dorvinix.dpp.api.model.DraftField.Band

/** Runs in the background: reads the file, then (holding the store) records the draft. */
fun recognize(server: StubServer, account: Account, prop: Prop, m: MediaRec) {
    val text = try { readText(m.mime, m.bytes) } catch (e: Exception) { System.err.println("recognition: $e"); null }
    synchronized(server.store) {
        m.recognizing = false
        // A plain photo gets a draft only when its text reads as a document or a nameplate; else it stays a photo.
        val reads = if (m.purpose == "photo") text?.let(::photoReads) ?: return else m.purpose
        if (text == null) { m.status = "failed"; return }
        val d = DraftRec(newId(), "failed", m.id, text, assetId = m.assetId)
        if (text.count { it.isLetterOrDigit() } < 4) {
            d.message = if (m.purpose == "nameplate") "На кадре не нашлось текста. Снимите шильдик ближе и при хорошем свете."
            else "В файле не нашлось текста. Пришлите снимок почётче или PDF с текстом."
        } else if (reads == "nameplate") {
            d.kind = "nameplate"
            d.fields = nameplateFields(text)
        } else {
            d.kind = "document"
            d.fields = documentFields(text)
        }
        prop.drafts[d.id] = d
        m.draftId = d.id
    }
}

/** What a plain photo's text reads as: a document (its type is told), a nameplate (a model or serial), or null. */
private fun photoReads(text: String): String? = when {
    text.count { it.isLetterOrDigit() } < 4 -> null
    documentType(text) != "other" -> "document"
    findModel(text) != null || findSerial(text) != null -> "nameplate"
    else -> null
}

// ── reading ──────────────────────────────────────────────────────────────────

/** The file's text, pages separated by form feeds; throws when the file cannot be read at all. */
fun readText(mime: String, bytes: ByteArray): String =
    if (mime == "application/pdf") Loader.loadPDF(bytes).use { doc ->
        val text = PDFTextStripper().apply { pageEnd = "\u000c" }.getText(doc)
        if (text.count { it.isLetter() } >= 20) text
        else {
            // A scan: read the first pages as pictures.
            val renderer = PDFRenderer(doc)
            (0 until minOf(doc.numberOfPages, 3)).joinToString("\u000c") { i ->
                val png = ByteArrayOutputStream().also { ImageIO.write(renderer.renderImageWithDPI(i, 200f), "png", it) }
                ocr(png.toByteArray(), ".png")
            }
        }
    } else ocr(bytes, "." + mime.substringAfter('/').substringBefore('+'))

/** `tesseract <file> stdout -l rus+eng`. */
private fun ocr(bytes: ByteArray, ext: String): String {
    val file = File.createTempFile("dpp-ocr", ext)
    try {
        file.writeBytes(bytes)
        val p = ProcessBuilder("tesseract", file.path, "stdout", "-l", "rus+eng").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = p.inputStream.readBytes().decodeToString()
        if (!p.waitFor(120, TimeUnit.SECONDS)) { p.destroyForcibly(); error("tesseract timed out") }
        if (p.exitValue() != 0) error("tesseract failed (${p.exitValue()})")
        return out
    } finally {
        file.delete()
    }
}

// ── extraction ───────────────────────────────────────────────────────────────

private fun lines(text: String) = text.lines().map { it.replace('\u000c', ' ').trim() }.filter { it.isNotEmpty() }

/** The first capture of [re] in any line, with that line as the quote. */
private fun find(text: String, re: Regex): Pair<String, String>? {
    for (line in lines(text)) {
        val v = re.find(line)?.groupValues?.get(1)?.trim()?.trim(':', '.', ',', ';', ' ')
        if (!v.isNullOrEmpty()) return v to line
    }
    return null
}

private fun field(key: String, label: String, found: Pair<String, String>?, band: Band = Band.prefill) =
    if (found == null) DraftField(key, label, "", Band.empty)
    else DraftField(key, label, found.first, band, quote = found.second)

private val modelRe = Regex("""(?iu)(?:модель|model|mod\.|тип|type)\s*[:№#.]?\s*([\p{L}\p{N}][\p{L}\p{N}\-/. ]{0,40})""")
private val serialRe = Regex("""(?iu)(?:s/?n|serial(?:\s*(?:no\.?|number))?|сер(?:ийный)?\.?\s*(?:номер|№)|зав(?:одской)?\.?\s*(?:номер|№)|№)\s*[:.]?\s*([A-Za-zА-Яа-я0-9][A-Za-zА-Яа-я0-9\-/]{3,})""")
private val makerRe = Regex("""(?iu)(?:производитель|изготовитель|manufacturer|made by)\s*[:.]?\s*(.+)""")

fun findKind(text: String): Pair<String, String>? {
    for (line in lines(text)) {
        val f = fold(line)
        assetKinds.firstOrNull { k -> k.words.any { Regex("(^|[^\\p{L}])${Regex.escape(it)}").containsMatchIn(f) } }
            ?.let { return it.slug to line }
    }
    return null
}

/** The maker: named after a label, a known brand anywhere, or (a guess) the first word of the text. */
fun findMaker(text: String): Pair<Pair<String, String>, Band>? {
    find(text, makerRe)?.let { return it to Band.prefill }
    for (line in lines(text)) for (b in brands) {
        val re = Regex("(?iu)(^|[^\\p{L}])${Regex.escape(b)}($|[^\\p{L}])")
        if (re.containsMatchIn(line) || re.containsMatchIn(latin(line))) return (b to line) to Band.prefill
    }
    val first = lines(text).firstOrNull { l -> l.count { it.isLetter() } >= 3 } ?: return null
    return (first.split(Regex("\\s+")).first { w -> w.count { it.isLetter() } >= 2 }.trim(',', '.', ':') to first) to Band.highlight
}

/** Cyrillic letters that look Latin (OCR mixes them on nameplates) read as Latin, for brand matching. */
private fun latin(line: String): String = line.map { c -> "АВЕКМНОРСТХУаеорсху!|".indexOf(c).let { if (it < 0) c else "ABEKMHOPCTXYaeopcxyII"[it] } }.joinToString("")

fun findModel(text: String) = find(text, modelRe)
fun findSerial(text: String) = find(text, serialRe)

fun nameplateFields(text: String): List<DraftField> {
    val kind = findKind(text)
    val maker = findMaker(text)
    val model = findModel(text)
    val serial = findSerial(text)
    val title = listOfNotNull(kind?.let { kindTitle(it.first) }, maker?.first?.first, model?.first).joinToString(" ")
        .ifBlank { lines(text).first().take(60) }
    return listOf(
        field("kind", "Вид оборудования", kind),
        DraftField("title", "Название", title, Band.highlight),
        field("manufacturer", "Производитель", maker?.first, maker?.second ?: Band.prefill),
        field("model", "Модель", model),
        field("serial", "Серийный номер", serial),
    )
}

private val dateRe = Regex("""\b(\d{1,2})[./](\d{1,2})[./](\d{4})\b|\b(\d{4})-(\d{2})-(\d{2})\b""")

private fun dateIn(line: String): LocalDate? = dateRe.find(line)?.let { m ->
    val g = m.groupValues
    parseDay(if (g[3].isNotEmpty()) "${g[1]}.${g[2]}.${g[3]}" else "${g[4]}-${g[5]}-${g[6]}")
}

private fun documentType(text: String): String {
    val f = fold(text)
    return when {
        "гарантийный талон" in f || "warranty card" in f -> "warranty"
        "инструкция" in f || "руководство" in f || "manual" in f -> "manual"
        "акт" in f.split(Regex("[^\\p{L}]+")) -> "act"
        "договор" in f -> "contract"
        "кассовый чек" in f || "чек" in f.split(Regex("[^\\p{L}]+")) || "итог" in f -> "receipt"
        "счет" in f.split(Regex("[^\\p{L}]+")) || "invoice" in f -> "invoice"
        "паспорт" in f -> "passport"
        "гарант" in f -> "warranty"
        else -> "other"
    }
}

fun documentFields(text: String): List<DraftField> {
    val type = documentType(text)
    val all = lines(text)
    val issued = all.firstNotNullOfOrNull { l -> dateIn(l)?.let { it.toString() to l } }
    val valid = all.firstNotNullOfOrNull { l ->
        if (Regex("(?iu)(действ|годен|гарант|valid|до\\s)").containsMatchIn(l)) dateIn(l)?.takeIf { it.toString() != issued?.first }?.let { it.toString() to l } else null
    } ?: issued?.let { (day, _) ->
        all.firstNotNullOfOrNull { l ->
            Regex("""(?iu)гарант\D{0,30}(\d{1,2})\s*(мес|год|лет)""").find(l)?.let { m ->
                val n = m.groupValues[1].toLong()
                val d = LocalDate.parse(day)
                (if (m.groupValues[2].startsWith("мес", true)) d.plusMonths(n) else d.plusYears(n)).toString() to l
            }
        }
    }
    val vendor = find(text, Regex("""(?iu)(?:продавец|поставщик|исполнитель|магазин|seller|vendor)\s*[:.]?\s*(.+)"""))
        ?: all.firstOrNull { Regex("""^(ООО|ИП|АО|ЗАО|ПАО)\s""").containsMatchIn(it) }?.let { it to it }
    val amount = find(text, Regex("""(?iu)(?:итого|итог|сумма|всего|к оплате|total)\D{0,15}(\d[\d ]*(?:[.,]\d{2})?)"""))
        ?.let { (v, l) -> v.replace(" ", "").replace(',', '.') to l }
    val maker = findMaker(text)?.takeIf { it.second == Band.prefill }?.first?.first
    val model = findModel(text)?.first
    val title = when (type) {
        "manual", "warranty", "passport" -> listOfNotNull(documentTypeTitle(type), maker, model).joinToString(" ")
        else -> (all.firstOrNull { l -> Regex("(?iu)акт|чек|сч[её]т|договор|талон|квитанц|накладн").containsMatchIn(l) }
            ?: all.firstOrNull { l -> l.count { it.isLetter() } >= 4 })?.take(80) ?: documentTypeTitle(type)
    }
    return listOf(
        DraftField("document_type", "Что это", type, if (type == "other") Band.highlight else Band.prefill),
        DraftField("document_title", "Название", title, Band.highlight),
        field("document_issued", "Дата документа", issued),
        field("document_valid", "Действует до", valid),
        field("document_vendor", "Продавец или исполнитель", vendor),
        field("document_amount", "Сумма, ₽", amount),
    )
}

/** Lines of a receipt that look like bought items ("Фильтр 1 200,00"). */
fun receiptItems(text: String): List<String> = lines(text).mapNotNull { l ->
    Regex("""^(.{3,60}?)\s+\d[\d ]*[.,]\d{2}\s*$""").find(l)?.groupValues?.get(1)?.trim()
        ?.takeIf { !Regex("(?iu)итог|сумма|всего|ндс|total").containsMatchIn(it) }
}.take(10)

/** A work the document records (an act, receipt or invoice naming work done), as kind and the line. */
fun workIn(text: String): Pair<String, String>? {
    val words = listOf("ремонт" to "repair", "установк" to "install", "монтаж" to "install", "замен" to "replace",
        "обслуживан" to "service", "чистк" to "cleaning", "промывк" to "cleaning", "осмотр" to "inspection", "диагност" to "inspection")
    for (l in lines(text)) words.firstOrNull { fold(l).contains(it.first) }?.let { return it.second to l }
    return null
}

/** Maintenance rows read from a manual: lines that say how often ("раз в год", "каждые 6 месяцев"). */
fun scheduleRows(text: String): List<ScheduleRowRec> {
    val rows = mutableListOf<ScheduleRowRec>()
    text.split('\u000c').forEachIndexed { page, pageText ->
        for (l in lines(pageText)) {
            val f = fold(l)
            val months = Regex("""(?:каждые|раз в)\s+(\d{1,2})\s+(мес|год|лет)""").find(f)?.let {
                it.groupValues[1].toInt() * if (it.groupValues[2] == "мес") 1 else 12
            } ?: when {
                Regex("раз в месяц|ежемесячно|monthly").containsMatchIn(f) -> 1
                Regex("раз в квартал|ежеквартально|quarterly").containsMatchIn(f) -> 3
                Regex("раз в полгода|раз в пол года|каждые полгода").containsMatchIn(f) -> 6
                Regex("раз в год|ежегодно|annually|yearly|once a year").containsMatchIn(f) -> 12
                else -> Regex("""every\s+(\d{1,2})\s+months?""").find(f)?.groupValues?.get(1)?.toInt()
            } ?: continue
            if (months in 1..120 && rows.none { fold(it.title) == f }) rows += ScheduleRowRec(l.take(120), months, page + 1)
        }
    }
    return rows.take(12)
}
