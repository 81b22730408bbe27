package tech.dorvinix.dpp.capture

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.api.MAX_FILE_BYTES
import tech.dorvinix.dpp.api.Purpose
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.retryable
import tech.dorvinix.dpp.shownText

/**
 * Sends one document file for recognition (the `document` purpose) and follows it until
 * the server reports a draft.
 *
 * [RecognizeState.Failed.canRetry] decides whether a retry is offered: a failure that kept
 * the media id retries by asking the server again, any other re-sends the kept bytes.
 */
class RecognizeViewModel(
    private val client: DppClient,
    private val propertyId: String,
    private val onConfirm: (String) -> Unit,
) : ViewModel() {

    private val current = MutableStateFlow<RecognizeState>(RecognizeState.Idle)
    val state: StateFlow<RecognizeState> = current.asStateFlow()

    /// Retry re-sends the original bytes, so the Picked must survive across taps.
    private var file: Picked? = null

    fun pick(picked: Picked) {
        // A pick while a send or a poll is in flight is ignored, so two coroutines never write the
        // state at once and the kept bytes are not swapped under a running upload.
        if (busy) return
        // Files over 25 MiB are refused before sending.
        if (picked.body.length > MAX_FILE_BYTES) {
            // Dropping the kept bytes means nothing can be re-sent after this refusal.
            file = null
            current.value = RecognizeState.Failed(picked.name, text = UploadViewModel.TOO_BIG, canRetry = false)
            return
        }
        file = picked
        send(picked)
    }

    fun retry() {
        // Only a failure that offers a retry acts; any other state is left as it is.
        val failed = current.value as? RecognizeState.Failed ?: return
        if (!failed.canRetry) return

        /// Two kinds of failure, two different retries. A failure that kept the server's
        /// id only needs asking again (the file is already on the server). Anything
        /// earlier re-sends from the bytes.
        failed.mediaId?.let { id ->
            follow(failed.name, id)
            // Without this return a failure that kept the media id would also upload the bytes a
            // second time.
            return
        }
        // With no kept bytes this does nothing.
        file?.let(::send)
    }

    /// Hands the recognised draft, if any, to the caller.
    fun confirm() {
        val done = current.value as? RecognizeState.Done ?: return
        // A draft-less result confirms nothing.
        done.draftId?.let(onConfirm)
    }

    /** Whether a send or a poll is in flight. */
    val busy: Boolean
        get() {
            val value = current.value
            // Idle, Failed and Done are not busy, so a new pick is accepted from any of them.
            return value is RecognizeState.Sending || value is RecognizeState.Recognizing
        }

    private fun send(picked: Picked) {
        // Set before launching, so busy is already true for a pick that follows at once.
        current.value = RecognizeState.Sending(picked.name)
        viewModelScope.launch {
            /// An answer the server already has bytes for — a confirmed id to poll, not a
            /// thing to send again.
            val accepted = try {
                client.uploadMedia(propertyId, Purpose.Document, picked.body, recognize = true)
            } catch (failure: ApiFailure) {
                // No media id is kept here, so a retry re-sends the bytes.
                current.value = RecognizeState.Failed(picked.name, refusal(failure), failure.retryable())
                return@launch
            }
            follow(picked.name, accepted.id.toString())
        }
    }

    private fun follow(name: String, mediaId: String) {
        current.value = RecognizeState.Recognizing(name, mediaId)
        viewModelScope.launch {
            val end = try {
                poll({ client.media(mediaId) }, Wire.MediaStatus::retryAfterMs)
            } catch (failure: ApiFailure) {
                /// The id survives the failure: the file is already sitting on the
                /// server, and retrying by sending the bytes again would upload it a
                /// second time.
                current.value = RecognizeState.Failed(name, failure.shownText(), failure.retryable(), mediaId)
                return@launch
            }
            when (end) {
                /// The file is on the server, the reply is not coming back, and the id
                /// survives — asking again costs a lookup, not an upload.
                PollEnd.Stalled -> current.value =
                    RecognizeState.Failed(name, STALLED, canRetry = true, mediaId = mediaId)
                is PollEnd.Done -> {
                    val draftId = end.value.draftId
                    // With a null draft the state is still Done, but onConfirm is never called.
                    current.value = RecognizeState.Done(name, draftId)
                    /// Confirm straight away rather than waiting for a second tap.
                    if (draftId != null) onConfirm(draftId)
                }
            }
        }
    }

    /** Text for a failed upload: quota and model codes have their own text, otherwise the
     *  server's `file` reason, falling back to the generic failure text. */
    private fun refusal(failure: ApiFailure): String = when (failure.code) {
        // These two texts tell the user that the file was not sent.
        ErrorCode.QuotaExhausted -> QUOTA
        ErrorCode.ModelNotConfigured -> NOT_CONFIGURED
        else -> failure.fields["file"] ?: failure.shownText()
    }

    companion object {
        const val QUOTA = "Распознавания на сегодня кончились. Файл не отправлен — повторите завтра."
        const val NOT_CONFIGURED =
            "Распознавание не настроено: у помощника нет доступа к модели. Файл не отправлен — повторите позже."

        /** The connection dropped before recognition finished. Nothing here is a refusal,
         *  and asking again finds the draft. */
        const val STALLED =
            "Файл на сервере, но связь пропала до конца распознавания. Повторите — ответ дождётся."

        const val NOTHING = "Файл сохранён, предложения нет."
    }
}
