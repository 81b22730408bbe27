package tech.dorvinix.dpp.capture

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.DraftKind
import tech.dorvinix.dpp.api.MAX_FILE_BYTES
import tech.dorvinix.dpp.api.MediaState
import tech.dorvinix.dpp.api.Purpose
import tech.dorvinix.dpp.api.UploadBody
import tech.dorvinix.dpp.retryable
import tech.dorvinix.dpp.shownText

/**
 * Drives one photo from upload to a final state. Problem photos end at Attached; every other
 * purpose polls the media status until it is Ready, Parked, Failed or Stalled.
 */
public class CaptureViewModel(
    private val client: DppClient,
    private val propertyId: String,
    private val purpose: Purpose,

    /** Called with the media id once a Problem photo has been uploaded. Only Problem attaches. */
    private val onAttached: (String) -> Unit,

    /** The asset the upload belongs to, if any. */
    private val assetId: String? = null,

    /** Called with the draft id when a ready draft is confirmed. */
    private val onConfirm: (draftId: String) -> Unit = {},
) : ViewModel() {
    private val current = MutableStateFlow<CaptureState>(CaptureState.Idle)
    public val state: StateFlow<CaptureState> = current.asStateFlow()
    private var job: Job? = null

    /** The body to send again on retry; cleared once the upload is accepted. */
    private var unsent: UploadBody? = null

    /** True while an upload or a poll is running. */
    public val busy: Boolean get() = current.value is CaptureState.Uploading ||
        current.value is CaptureState.Polling

    public fun shoot(jpeg: ByteArray) { start(UploadBody.jpeg(jpeg)) }

    public fun pick(picked: Picked) {
        // Checked before the size test, so a pick during a running upload or poll leaves the state
        // unchanged.
        if (busy) return
        val body = picked.body
        // 25 MiB upload limit.
        if (body.length > MAX_FILE_BYTES) {
            // Dropping the body means a later retry cannot resend it. This Failed state also
            // offers no retry.
            unsent = null
            current.value = CaptureState.Failed(UploadViewModel.TOO_BIG, canRetry = false)
            return
        }
        start(body)
    }

    private fun start(body: UploadBody) {
        if (busy) return
        // Kept so that a failed upload can be retried with the same bytes.
        unsent = body
        upload(body)
    }

    /** Cancels whatever is running and starts over. */
    public fun again() {
        // Only the latest job is held, since each upload or poll replaces it.
        job?.cancel()
        unsent = null
        current.value = CaptureState.Idle
    }

    public fun retry() {
        when (val s = current.value) {
            is CaptureState.Stalled -> follow(s.mediaId, s.duplicate)
            is CaptureState.Failed -> if (s.canRetry) {
                if (s.mediaId != null) {
                    // The photo is already uploaded: only the status is asked again.
                    follow(s.mediaId, s.duplicate)
                } else {
                    // If no body is kept, the retry does nothing.
                    unsent?.let(::upload)
                }
            }
            else -> {}
        }
    }

    /** Hands the ready draft's id to [onConfirm]. */
    public fun confirm() {
        // Does nothing unless the state is Ready with a draft id.
        val draftId = (current.value as? CaptureState.Ready)?.draftId ?: return
        onConfirm(draftId)
    }

    private fun upload(body: UploadBody) {
        current.value = CaptureState.Uploading
        job = viewModelScope.launch {
            val accepted = try {
                client.uploadMedia(propertyId, purpose, body, assetId = assetId)
            } catch (e: ApiFailure) {
                current.value = CaptureState.Failed(e.shownText(), e.retryable())
                return@launch
            }
            // Once the upload is accepted, a retry asks for the status by media id and does not
            // upload again.
            unsent = null
            val id = accepted.id.toString()
            if (purpose == Purpose.Problem) {
                // Problem photos are attached, not followed.
                current.value = CaptureState.Attached(id)
                onAttached(id)
            } else {
                follow(id, accepted.duplicate)
            }
        }
    }

    private fun follow(mediaId: String, duplicate: Boolean) {
        current.value = CaptureState.Polling(mediaId, duplicate)
        job = viewModelScope.launch {
            val end = try {
                poll({ client.media(mediaId) }, { it.retryAfterMs })
            } catch (e: ApiFailure) {
                current.value = CaptureState.Failed(e.shownText(), e.retryable(), mediaId, duplicate)
                return@launch
            }
            when (end) {
                PollEnd.Stalled -> current.value = CaptureState.Stalled(mediaId, duplicate)
                is PollEnd.Done -> {
                    val status = end.value
                    when {
                        // A Failed media status is checked before parked, so a failed media is
                        // never shown as Parked.
                        status.status == MediaState.Failed -> current.value = CaptureState.Failed(UNRECOGNIZED, canRetry = false, mediaId, duplicate)
                        status.parked -> current.value = CaptureState.Parked(mediaId, duplicate)
                        else -> {
                            // A produced draft is looked up for an extraction failure message.
                            val id = status.draftId
                            // The draft lookup runs only when a draft id is present; otherwise
                            // Ready carries no draft id and no message.
                            current.value = CaptureState.Ready(mediaId, duplicate, id, id?.let { failure(it) })
                        }
                    }
                }
            }
        }
    }

    /** The failure message of the given draft if its extraction failed, otherwise null. */
    private suspend fun failure(draftId: String): String? {
        val item = try {
            // Only the item whose id matches counts. If no item matches, Ready gets no failure
            // message.
            client.drafts(propertyId, draftId).items.firstOrNull { it.id == draftId }
        } catch (_: ApiFailure) {
            // A draft we cannot read is not one that failed.
            null
        } ?: return null
        if (item.kind != DraftKind.Failed) return null
        return item.message ?: UNREADABLE
    }

    public companion object {
        public const val UNREADABLE: String = "Не удалось прочитать кадр."
        public const val UNRECOGNIZED: String =
            "Кадр не разобрать. Снимите ещё раз ближе и при свете."
    }
}
