package tech.dorvinix.dpp.voice

import java.io.IOException

/** Источник сырого звука. */
interface PcmSource {
    @Throws(IOException::class)
    fun start()

    /** Байты в [buffer], сколько влезло. Меньше нуля - ошибка источника. */
    fun read(buffer: ByteArray): Int

    /**
     * Must work after a failed start(), because record() calls it in finally.
     */
    fun release()
}
