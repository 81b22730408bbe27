package tech.dorvinix.dpp.capture

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.retryable
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.MAX_FILE_BYTES
import tech.dorvinix.dpp.api.MediaState
import tech.dorvinix.dpp.api.Purpose
import tech.dorvinix.dpp.api.UploadBody

/**
 * Uploads the picked files one at a time, follows their recognition and reports a state per file.
 *
 * Uploads run under the ViewModel's own scope, not the screen's, so they outlive the screen.
 */
class UploadViewModel(
    private val client: DppClient,
    private val propertyId: String,
    private val purpose: Purpose = Purpose.Photo,
    private val onConfirm: (String) -> Unit,
) : ViewModel() {

    private val current = MutableStateFlow(UploadState())

    /** Bodies of the picked files, kept so a failed upload can be sent again. */
    private var bodies: List<UploadBody> = emptyList()

    private var pump: Job? = null

    val state: StateFlow<UploadState> = current.asStateFlow()

    /**
     * Starts uploading a new selection. Ignored while a previous selection is still without an
     * answer for every file.
     */
    fun pick(files: List<Picked>) {
        // Empty picks are ignored, and a new pick is refused while the current selection has files
        // still without an answer; `&&` binds tighter than `||`.
        if (files.isEmpty() || current.value.files.isNotEmpty() && !current.value.done) return
        bodies = files.map { picked -> picked.body }
        // Files over 25 × 1024 × 1024 = 26,214,400 bytes start as Rejected and are never Waiting,
        // so the pump skips them.
        current.value = UploadState(
            files = files.map { picked ->
                UploadFile(
                    name = picked.name,
                    state = if (picked.body.length > MAX_FILE_BYTES) FileState.Rejected(TOO_BIG) else FileState.Waiting,
                )
            },
        )
        start()
    }

    /** Resets the state once every file has an answer. */
    fun clear() {
        if (current.value.done) current.value = UploadState()
    }

    /** Queues a file whose upload failed with a retryable error once more. */
    fun retry(index: Int) {
        val file = current.value.files.getOrNull(index) ?: return
        // Only Unsent files can be retried; a Rejected file stays final.
        if (file.state !is FileState.Unsent) return
        set(index, FileState.Waiting)
        start()
    }

    /** Hands the first draft to the caller. */
    fun confirm() {
        current.value.drafts.firstOrNull()?.let(onConfirm)
    }

    // One upload at a time: the pump sends waiting files in order until none is left.
    private fun start() {
        // A running pump rescans for Waiting files on every pass, so files queued meanwhile are
        // still sent.
        if (pump?.isActive == true) return
        pump = viewModelScope.launch {
            while (true) {
                val i = current.value.files.indexOfFirst { it.state == FileState.Waiting }
                if (i < 0) {
                    // This also runs settle when no file reaches follow, for example when every
                    // file was rejected.
                    viewModelScope.launch { settle() }
                    return@launch
                }
                send(i)
            }
        }
    }

    private suspend fun send(index: Int) {
        set(index, FileState.Sending)
        val accepted = try {
            // `bodies` and `files` come from the same pick, so an index refers to the same file in
            // both.
            client.uploadMedia(propertyId, purpose, bodies[index])
        } catch (e: ApiFailure) {
            // The server's message for the file field wins over the generic failure text.
            val text = e.fields[FIELD_FILE] ?: e.shownText()
            set(index, if (e.retryable()) FileState.Unsent(text) else FileState.Rejected(text))
            return
        }

        // Recognition is followed in its own coroutine so the next file can be sent meanwhile.
        val mediaId = accepted.id.toString()
        set(index, FileState.Recognizing(mediaId))
        viewModelScope.launch { follow(index, mediaId) }
    }

    private suspend fun follow(index: Int, mediaId: String) {
        val end = try {
            poll({ client.media(mediaId) }, { it.retryAfterMs })
        } catch (_: ApiFailure) {
            null // A failed poll counts as saved, without a draft.
        }

        // Anything but a Done poll counts as saved without a draft; only a Failed status rejects
        // the file.
        val media = (end as? PollEnd.Done)?.value
        set(
            index,
            when (media?.status) {
                MediaState.Failed -> FileState.Rejected("Кадр не разобрать. Снимите ещё раз ближе и при свете.")
                else -> FileState.Saved(mediaId, media?.draftId)
            },
        )
        // Every follow calls settle, so the last one to finish is the one that finds every file
        // answered.
        settle()
    }

    /**
     * Once every file has an answer and at least one was saved, takes the parked count from the
     * server.
     */
    private suspend fun settle() {
        if (!current.value.done || current.value.saved == 0) return
        val parked = try {
            client.drafts(propertyId).parked
        } catch (_: ApiFailure) {
            return // Keep the current state when the count can't be fetched.
        }
        // The parked count comes from the server.
        current.update { it.copy(parked = parked) }
    }

    private fun set(index: Int, state: FileState) {
        // `update` keeps concurrent follow coroutines from overwriting each other's file states.
        current.update {
            it.copy(files = it.files.mapIndexed { i, file -> if (i == index) file.copy(state = state) else file })
        }
    }

    companion object {
        const val FIELD_FILE = "file"
        val TOO_BIG = "Файл больше 25 МБ — сервер его не примет."
    }
}
