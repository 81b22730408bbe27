// Stand-in for the server's media store: raw-byte uploads (photos, nameplates, documents, problem
// shots), their processing status, the gallery, originals and thumbnails.
package tech.dorvinix.dpp.stub

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.UUID
import javax.imageio.ImageIO
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import tech.dorvinix.dpp.api.MAX_FILE_BYTES
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.Error
import tech.dorvinix.dpp.api.model.MediaAccepted
import tech.dorvinix.dpp.api.model.MediaStatus

const val POLL_MS = 500L
private const val GALLERY_CAP = 100
private val purposes = mapOf("photo" to "Фото", "nameplate" to "Шильдик", "document" to "Документ", "problem" to "Проблема")

fun thumbUrl(mediaId: UUID) = "/api/v1/media/$mediaId/thumb"
fun originalUrl(mediaId: UUID) = "/api/v1/media/$mediaId/original"

/** pending while it is fresh (about a second) or still being read; then its settled status. */
fun MediaRec.state(): String = if (recognizing || now().isBefore(readyAt)) "pending" else status

private fun Call.mediaOf(): MediaRec = account.media(id("id")) ?: notFound("Файл не найден")

fun Routes.media() {
    post("properties/{p}/media") {
        val prop = property
        val purpose = query["purpose"].orEmpty()
        if (purpose !in purposes) invalid(mapOf("purpose" to "Неизвестное назначение файла"))
        val recognize = query["recognize"] == "true"
        val assetId = query["asset_id"]?.let { uuidOrNull(it) ?: invalid(mapOf("asset_id" to "Нет такой карточки")) }
        assetId?.let { liveAsset(prop, it) }
        val bytes = body
        val mime = header("Content-Type")?.substringBefore(';')?.trim()?.lowercase().orEmpty()
            .let { if (it == "application/octet-stream" || it.isEmpty()) sniff(bytes) ?: it else it }
        if (bytes.size > MAX_FILE_BYTES || (header("Content-Length")?.toLongOrNull() ?: 0) > MAX_FILE_BYTES)
            throw Fail(413, Error.Code.too_large, "Файл слишком большой", detail = "Файл больше 25 МБ — сервер его не примет.",
                fields = mapOf("file" to "Файл больше 25 МБ — сервер его не примет."))
        val pdfOk = purpose == "document"
        if (!mime.startsWith("image/") && !(pdfOk && mime == "application/pdf")) {
            val what = if (pdfOk) "Подойдёт снимок или PDF." else "Подойдёт только снимок (JPEG, PNG)."
            throw Fail(415, Error.Code.unsupported_media, "Такой файл не подходит", detail = what, fields = mapOf("file" to what))
        }
        if (bytes.isEmpty()) invalid(mapOf("file" to "Файл пустой"))
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val duplicate = prop.media.values.any { it.hash == hash }
        val m = MediaRec(newId(), prop.id, purpose, mime, bytes, hash, assetId = assetId)
        prop.media[m.id] = m
        if (purpose == "nameplate" || purpose == "photo" || (purpose == "document" && recognize)) {
            m.recognizing = true
            server.background { recognize(server, account, prop, m) }
        }
        ok(MediaAccepted(m.id, duplicate), 201)
    }

    get("media/{id}") {
        val m = mediaOf()
        val state = m.state()
        ok(MediaStatus(MediaStatus.Status.valueOf(state), POLL_MS.takeIf { state == "pending" }, draftId = m.draftId, parked = false))
    }

    get("properties/{p}/media") {
        val prop = property
        // Newest first; uploads of the same second (createdAt keeps whole seconds) by upload order.
        val images = prop.media.values.filter { it.mime.startsWith("image/") && it.propertyId == prop.id }.reversed().sortedByDescending { it.createdAt }
        val items = images.take(GALLERY_CAP).map {
            Wire.GalleryItem(it.id.toString(), it.state(), "${purposes[it.purpose]} · ${it.createdAt.toLocalDate().shown()}", thumbUrl(it.id))
        }
        ok(Wire.Gallery(items, images.size, POLL_MS.takeIf { items.any { it.rawStatus == "pending" } }))
    }

    get("media/{id}/original") {
        val m = mediaOf()
        bytesReply(m.mime, m.bytes)
    }

    get("media/{id}/thumb") {
        val m = mediaOf()
        if (m.mime == "application/pdf") bytesReply("image/png", pdfThumb(m.bytes) ?: notFound("Миниатюры нет"))
        else bytesReply(m.mime, m.bytes)
    }
}

/** The type told by the file's first bytes, for uploads labelled only as octet-stream. */
private fun sniff(b: ByteArray): String? {
    fun starts(vararg sig: Int) = b.size >= sig.size && sig.indices.all { b[it].toInt() and 0xff == sig[it] }
    return when {
        starts(0xff, 0xd8, 0xff) -> "image/jpeg"
        starts(0x89, 0x50, 0x4e, 0x47) -> "image/png"
        starts(0x25, 0x50, 0x44, 0x46) -> "application/pdf"
        starts(0x52, 0x49, 0x46, 0x46) && b.size > 12 && String(b, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
        else -> null
    }
}

/** The first page of a PDF as a small PNG, or null when it cannot be drawn. */
private fun pdfThumb(pdf: ByteArray): ByteArray? = try {
    Loader.loadPDF(pdf).use { doc ->
        val image = PDFRenderer(doc).renderImageWithDPI(0, 40f)
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
} catch (e: Exception) { null }
