// Stand-in for the server's feedback inbox: raw-byte photo attachments (up to 20 MB each) and the
// message itself (text, the screen it came from, up to five attachments), kept in memory and echoed
// to the server's stdout in place of the support mailbox.
package tech.dorvinix.dpp.stub

import java.time.OffsetDateTime
import java.util.UUID
import tech.dorvinix.dpp.api.MAX_FEEDBACK_FILES
import tech.dorvinix.dpp.api.MAX_FEEDBACK_FILE_BYTES
import tech.dorvinix.dpp.api.model.Error
import tech.dorvinix.dpp.api.model.FeedbackAttachment
import tech.dorvinix.dpp.api.model.FeedbackSend

class FeedbackFileRec(val id: UUID, val mime: String, val bytes: ByteArray, val createdAt: OffsetDateTime = now()) {
    var usedBy: UUID? = null
}

class FeedbackRec(
    val id: UUID, val body: String, val screen: String?, val files: List<UUID>, val createdAt: OffsetDateTime = now(),
)

private const val FEEDBACK_BODY_MAX = 4000

/** An image type told by the first bytes, for attachments labelled only as octet-stream. */
private fun imageType(b: ByteArray): String? {
    fun starts(vararg sig: Int) = b.size >= sig.size && sig.indices.all { b[it].toInt() and 0xff == sig[it] }
    return when {
        starts(0xff, 0xd8, 0xff) -> "image/jpeg"
        starts(0x89, 0x50, 0x4e, 0x47) -> "image/png"
        starts(0x47, 0x49, 0x46, 0x38) -> "image/gif"
        starts(0x52, 0x49, 0x46, 0x46) && b.size > 12 && String(b, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
        b.size > 12 && String(b, 4, 4, Charsets.US_ASCII) == "ftyp" -> "image/heic"
        else -> null
    }
}

fun Routes.feedback() {
    post("feedback/attachments") {
        val bytes = body
        val tooBig = "Файл больше 20 МБ — сервер его не примет."
        if (bytes.size > MAX_FEEDBACK_FILE_BYTES || (header("Content-Length")?.toLongOrNull() ?: 0) > MAX_FEEDBACK_FILE_BYTES)
            throw Fail(413, Error.Code.too_large, "Файл слишком большой", detail = tooBig, fields = mapOf("file" to tooBig))
        if (bytes.isEmpty()) invalid(mapOf("file" to "Файл пустой"))
        val said = header("Content-Type")?.substringBefore(';')?.trim()?.lowercase().orEmpty()
        val mime = if (said.startsWith("image/")) said else imageType(bytes)
            ?: throw Fail(415, Error.Code.unsupported_media, "Такой файл не подходит", detail = "Прикрепите снимок экрана или фото.",
                fields = mapOf("file" to "Прикрепите снимок экрана или фото."))
        val f = FeedbackFileRec(newId(), mime, bytes)
        account.feedbackFiles[f.id] = f
        ok(FeedbackAttachment(f.id), 201)
    }

    post("feedback") {
        val req = json<FeedbackSend>()
        once(req.clientEventId) {
            val errors = mutableMapOf<String, String>()
            val text = req.body.trim()
            if (text.isEmpty()) errors["body"] = "Напишите пару слов: что хотелось сделать и что помешало"
            else if (text.length > FEEDBACK_BODY_MAX) errors["body"] = "Не длиннее $FEEDBACK_BODY_MAX знаков"
            val ids = req.attachmentIds.orEmpty().distinct()
            if (ids.size > MAX_FEEDBACK_FILES) errors["files"] = "Не больше $MAX_FEEDBACK_FILES файлов"
            else if (ids.any { it !in account.feedbackFiles }) errors["files"] = "Файл не дошёл до сервера — уберите его и прикрепите ещё раз"
            else if (ids.any { account.feedbackFiles.getValue(it).usedBy != null })
                errors["files"] = "Этот файл уже ушёл с другим отзывом — прикрепите его ещё раз"
            check(errors)
            val rec = FeedbackRec(newId(), text, req.screen.clean(), ids)
            ids.forEach { account.feedbackFiles.getValue(it).usedBy = rec.id }
            account.feedback += rec
            println("[feedback] from ${account.email}${rec.screen?.let { " on $it" } ?: ""}: $text" +
                if (ids.isNotEmpty()) " (files: ${ids.size})" else "")
            jsonReply("""{"id":"${rec.id}"}""", 201)
        }
    }
}
