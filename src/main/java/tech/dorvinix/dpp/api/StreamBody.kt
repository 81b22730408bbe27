package tech.dorvinix.dpp.api

import java.io.IOException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * [RequestBody] поверх потокового тела загрузки: байты читаются из [UploadBody.open]
 * при отправке, длина берётся из [UploadBody.length].
 */
internal class StreamBody(private val body: UploadBody) : RequestBody() {
    override fun contentType(): MediaType? = body.mime.toMediaTypeOrNull()
    /**
     * Sent as the body length, so it must equal the byte count that open() yields.
     */
    override fun contentLength(): Long = body.length

    override fun writeTo(sink: BufferedSink) {
        val source = try {
            body.open()
        } catch (e: RuntimeException) {
            // Сбой открытия отдаётся как IOException, которую ждёт OkHttp.
            throw IOException(e)
        }
        // OkHttp may call writeTo again on a retry, so each call opens a fresh stream, and use
        // closes it even if the write fails.
        source.source().use { sink.writeAll(it) }
    }
}
