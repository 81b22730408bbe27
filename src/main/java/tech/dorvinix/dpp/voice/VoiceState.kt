package tech.dorvinix.dpp.voice

/**
 * secondsLeft rounds up: with 1 byte caught it is still 30, with 960000 bytes it is 0.
 */
data class VoiceState(
    val phase: Phase = Phase.Idle,
    /** Сколько байт поймали за этот заход. */
    val bytes: Int = 0,
    /** Почему не вышло, если не вышло. */
    val message: String? = null,
) {
    enum class Phase { Idle, Recording, Transcribing }

    /** Сколько ещё влезет до упора, секунд, с округлением вверх. */
    val secondsLeft: Int
        get() = (MAX_PCM_BYTES + SAMPLE_RATE * 2 - 1 - bytes) / (SAMPLE_RATE * 2)
}
