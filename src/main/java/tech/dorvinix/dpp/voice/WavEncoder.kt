package tech.dorvinix.dpp.voice

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A WAV container around raw 16-bit mono PCM at 16 kHz.
 */
internal object WavEncoder {
    /** Size of the header in front of the PCM. */
    const val HEADER_BYTES = 44

    private const val CHANNELS = 1
    private const val BITS = 16

    /** Wraps [pcm] in a WAV header. */
    fun wrap(pcm: ByteArray): ByteArray {
        // RIFF fields are little-endian. The RIFF size leaves out its own 8-byte prefix: 1000
        // bytes of PCM give 1036, in a 1044-byte file. The byte rate is 16000 × 1 × 16 / 8 =
        // 32000, matching BYTES_PER_SECOND.
        return ByteBuffer
            .allocate(HEADER_BYTES + pcm.size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray(Charsets.US_ASCII))
            // The length of everything AFTER the size field: the whole thing, minus its own
            // eight bytes of bookkeeping.
            .putInt(36 + pcm.size)
            .put("WAVE".toByteArray(Charsets.US_ASCII))
            .put("fmt ".toByteArray(Charsets.US_ASCII))
            .putInt(16)
            .putShort(1) // PCM, uncompressed
            .putShort(CHANNELS.toShort())
            .putInt(SAMPLE_RATE)
            .putInt(SAMPLE_RATE * CHANNELS * BITS / 8)
            .putShort((CHANNELS * BITS / 8).toShort())
            .putShort(BITS.toShort())
            .put("data".toByteArray(Charsets.US_ASCII))
            .putInt(pcm.size)
            .put(pcm)
            .array()
    }
}
