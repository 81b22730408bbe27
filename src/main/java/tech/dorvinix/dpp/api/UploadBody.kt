package tech.dorvinix.dpp.api

import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Тело, которое знает свою длину и умеет отдавать себя заново.
 *
 * [mime] пишется в `Content-Type`, [length] — в длину тела,
 * [open] при каждом вызове открывает тело с начала.
 */
class UploadBody(
    val mime: String,
    val length: Long,
    val open: () -> InputStream
) {
    /**
     * Each open() wraps the same array in a new stream, so the body can be read again; length is
     * the array size.
     */
    companion object {
        /** тело из байтов JPEG */
        fun jpeg(bytes: ByteArray): UploadBody =
            UploadBody(
                mime = "image/jpeg",
                length = bytes.size.toLong(),
                open = { ByteArrayInputStream(bytes) }
            )
    }
}
