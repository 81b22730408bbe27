package tech.dorvinix.dpp.voice

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Surface
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.voice.VoiceState.Phase

/** 16 kHz, 16-bit mono PCM. */
private const val BYTES_PER_SECOND = 32000

/**
 * Records from the microphone, sends the sound for transcription and hands the
 * recognised text to the screen.
 */
class VoiceViewModel(
    private val client: DppClient,
    private val surface: Surface,
    private val propertyId: String,
    private val source: () -> PcmSource,
    /** Receives the recognised text. */
    private val onText: (String) -> Unit,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    /**
     * Written on the main thread and read by the recording loop on [io]; volatile makes a stop
     * visible there.
     */
    @Volatile
    private var recording = false

    @Volatile
    private var discard = false
    private val current = MutableStateFlow(VoiceState())
    val state: StateFlow<VoiceState> = current.asStateFlow()

    /**
     * Start a recording or stop it. One tap begins; a second stops.
     */
    fun toggle() = when (current.value.phase) {
        Phase.Idle -> start()
        Phase.Recording -> {
            // This only signals the loop to stop; the phase stays Recording until record returns
            // and the sound goes to transcription.
            recording = false
        }
        // A request in flight is not stopped; only [cancel] discards its result.
        Phase.Transcribing -> Unit
    }

    /**
     * Throw away what is being heard or the result on its way.
     */
    fun cancel() {
        if (current.value.phase == Phase.Idle) return
        discard = true
        recording = false
    }

    /** Microphone permission refused. */
    fun denied() {
        current.value = VoiceState(message = "Разрешите микрофон в настройках телефона.")
    }

    private fun start() {
        recording = true
        // Clears a cancel left from earlier so it cannot swallow this recording.
        discard = false
        current.value = VoiceState(Phase.Recording)
        viewModelScope.launch {
            // Recording runs on [io] until it is stopped, the scope is cancelled or
            // 30 seconds of sound have been taken.
            val pcm =
                try {
                    withContext(io) {
                        // Caps the sound at 30 × 32000 = 960000 bytes of PCM.
                        record(source(), 30 * BYTES_PER_SECOND, { recording && isActive }, ::progress)
                    }
                } catch (_: IOException) {
                    recording = false
                    current.value = VoiceState(message = "Микрофон недоступен.")
                    return@launch
                }
            // A cancelled recording is not transcribed.
            recording = false
            if (discard) {
                current.value = VoiceState()
                return@launch
            }
            transcribe(pcm)
        }
    }

    /**
     * Called from [io]; update changes only the byte count and is atomic against writes from other
     * threads.
     */
    private fun progress(bytes: Int) {
        current.update { it.copy(bytes = bytes) }
    }

    /**
     * Stops the recording loop; scope cancellation also ends it through isActive.
     */
    override fun onCleared() {
        recording = false
    }

    private suspend fun transcribe(pcm: ByteArray) {
        // An empty recording is never sent to the server.
        if (pcm.isEmpty()) {
            current.value = VoiceState(message = NOT_HEARD)
            return
        }
        current.value = VoiceState(Phase.Transcribing)
        val text =
            try {
                // Trimmed so that a reply of only whitespace counts as not heard.
                client.transcribe(propertyId, surface, WavEncoder.wrap(pcm)).text.trim()
            } catch (failure: ApiFailure) {
                // A discarded request shows no notice.
                current.value = VoiceState(message = if (discard) null else refusal(failure))
                return
            }
        // cancel() may arrive while the request is in flight; its result is then dropped.
        if (discard) {
            current.value = VoiceState()
            return
        }
        if (text.isEmpty()) {
            current.value = VoiceState(message = NOT_HEARD)
            return
        }
        // The state is back to Idle before [onText] runs, so a tap made from the callback starts a
        // new recording.
        current.value = VoiceState()
        onText(text)
    }

    /**
     * The notice shown for a failed transcription.
     */
    private fun refusal(e: ApiFailure): String =
        if (e.status == UNPROCESSABLE && "surface" in e.fields) SURFACE_UNKNOWN
        else e.shownText()

    private companion object {
        /** Shown when nothing was recorded or nothing was recognised. */
        const val NOT_HEARD = "Не разобрал, попробуйте ещё."

        /**
         * Shown when the server refuses voice on this surface: 422 with a `surface` field.
         */
        const val SURFACE_UNKNOWN =
            "Голос здесь пока недоступен — напечатайте запрос"

        const val UNPROCESSABLE = 422
    }
}
