package tech.dorvinix.dpp.voice

import java.io.ByteArrayOutputStream
import java.io.IOException

/** 16 кГц, 16 бит, моно. */
const val SAMPLE_RATE = 16_000

/** 30 секунд в байтах. */
const val MAX_PCM_BYTES = SAMPLE_RATE * 2 * 30

/**
 * 100 ms of audio: 16000 × 2 × 100 / 1000 = 3200 bytes.
 */
internal const val CHUNK_BYTES = SAMPLE_RATE * 2 * 100 / 1000

/**
 * Читает [source], пока [active] и пока не набралось [limit] байт.
 * Отрицательный ответ источника - IOException.
 *
 * [onProgress] зовётся после каждого буфера, числом - сколько уже поймали.
 * [active] спрашиваем перед каждым чтением.
 */
fun record(
    source: PcmSource,
    limit: Int,
    active: () -> Boolean,
    onProgress: (Int) -> Unit,
): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(CHUNK_BYTES)
    try {
        source.start()
        while (active() && out.size() < limit) {
            // The last chunk is trimmed so the result never exceeds limit.
            when (val read = source.read(buffer)) {
                in 1..Int.MAX_VALUE -> out.write(buffer, 0, minOf(read, limit - out.size()))
                // 0 - пока нечего, читаем дальше.
                else -> if (read < 0) throw IOException("микрофон вернул $read")
            }
            // Also fires after a zero read, with the count unchanged.
            onProgress(out.size())
        }
    } finally {
        // Runs even if start() throws.
        source.release()
    }
    return out.toByteArray()
}
