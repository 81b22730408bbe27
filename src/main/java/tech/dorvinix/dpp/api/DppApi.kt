package tech.dorvinix.dpp.api

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 20L * 1024 * 1024 = 20,971,520 bytes per feedback file; the Long suffix keeps the product in
 * Long.
 */
const val MAX_FEEDBACK_FILES: Int = 5
const val MAX_FEEDBACK_FILE_BYTES: Long = 20L * 1024 * 1024
/**
 * 25L * 1024 * 1024 = 26,214,400 bytes.
 */
const val MAX_FILE_BYTES: Long = 25L * 1024 * 1024
const val MAX_SEARCH_QUERY: Int = 120
const val MAX_UPLOAD_FILES: Int = 10
const val MODEL_WAIT_SECONDS: Long = 90

/**
 * Общий `send`: сетевой сбой → [ApiFailure.Offline], ответ вне 2xx → ошибка,
 * разобранная из тела ответа; иначе возвращаются байты тела.
 */
suspend fun OkHttpClient.send(request: Request): ByteArray {
    // Only IOException becomes Offline, including one raised while reading the body.
    val (code, bytes) = try {
        newCall(request).await()
    } catch (e: IOException) {
        throw ApiFailure.Offline(e)
    }
    // Only 200..299 counts as success; redirects and other codes go through ApiFailure.from.
    if (code < 200 || code >= 300) {
        // decodeToString reads the bytes as UTF-8.
        throw ApiFailure.from(code, bytes.decodeToString())
    }
    return bytes
}

/** Выполняет вызов асинхронно; отмена корутины отменяет и сам вызов. */
suspend fun Call.await(): Pair<Int, ByteArray> = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            try {
                // use closes the response even when reading the body throws; the whole body is
                // held in memory.
                val pair = response.use { it.code to it.body.bytes() }
                cont.resume(pair)
            } catch (e: IOException) {
                cont.resumeWithException(e)
            }
        }

        // Called for network failures and for a cancelled call.
        override fun onFailure(call: Call, e: IOException) {
            cont.resumeWithException(e)
        }
    })
}
