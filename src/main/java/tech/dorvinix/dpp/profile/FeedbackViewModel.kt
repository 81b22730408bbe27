/*
 * Collects a feedback text and attached files, uploads each file as soon as it is picked, and then
 * sends the text together with the ids of the finished uploads. All form state sits in one
 * MutableStateFlow, and only a read-only view of it is exposed. Each upload runs as a coroutine
 * stored under its file's local key, so that removing the file can cancel it. Editing and removing
 * are ignored while a send is running or after it has succeeded. Server field errors are split
 * between the text and the files.
 */
package tech.dorvinix.dpp.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Keyed
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.MAX_FEEDBACK_FILES
import tech.dorvinix.dpp.api.MAX_FEEDBACK_FILE_BYTES
import tech.dorvinix.dpp.api.model.FeedbackSend
import tech.dorvinix.dpp.capture.Picked
import tech.dorvinix.dpp.keyFor
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.ui.kit.fieldErrors

/**
 * [newId] mints the id a send attempt carries; [keyFor] decides when an earlier one is reused.
 */
class FeedbackViewModel(
    private val client: DppClient,
    private val screen: String,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {
    private val current = MutableStateFlow(FeedbackState())
    val state: StateFlow<FeedbackState> = current.asStateFlow()
    // Holds the text and ids of the last send attempt together with its id, and is passed back to
    // keyFor on the next submit.
    private var sendKey: Keyed<Pair<String, List<String>>>? = null
    // Pre-incremented, so the first file key is 1 and no key repeats within one instance.
    private var nextFile = 0
    // Running uploads by file key; an entry is dropped when its upload finishes or its file is
    // removed.
    private val uploads = mutableMapOf<Int, Job>()

    fun edit(text: String) {
        current.update { if (!it.sending && !it.sent) it.copy(body = text) else it }
    }

    fun attach(picked: List<Picked>) {
        val form = current.value
        if (!form.canAttach) return
        // Keeps only as many picks as there are free slots: with two files already staged, only
        // MAX_FEEDBACK_FILES minus two are taken.
        val staged = picked.take(MAX_FEEDBACK_FILES - form.files.size).map { p ->
            val tooBig = p.body.length > MAX_FEEDBACK_FILE_BYTES
            FeedbackFile(
                key = ++nextFile, name = p.name,
                error = if (tooBig) TOO_BIG else null,
            ) to p
        }
        // The rows are published before any upload starts, so a finishing upload always finds its
        // row to replace.
        current.update { it.copy(files = it.files + staged.map { s -> s.first }, filesError = null) }
        for ((file, pick) in staged) {
            if (!file.uploading) continue
            uploads[file.key] = viewModelScope.launch { upload(file.key, pick) }
        }
    }

    fun remove(key: Int) {
        if (current.value.sending || current.value.sent) return
        // Cancelling stops a removed file's upload from writing its result back.
        uploads.remove(key)?.cancel()
        current.update { it.copy(files = it.files.filterNot { f -> f.key == key }, filesError = null) }
    }

    fun submit() {
        val form = current.value
        if (!form.ready || form.sent) return
        val files = form.files.mapNotNull { it.id }
        current.update { it.copy(sending = true, error = null, notice = null) }
        viewModelScope.launch {
            try {
                // The result is stored before sending, so a failed attempt with the same text and
                // ids can be given back its id.
                val id = sendKey.keyFor(form.body to files, newId).also { sendKey = it }.key
                client.sendFeedback(
                    FeedbackSend(
                        body = form.body,
                        screen = screen.ifEmpty { null },
                        clientEventId = UUID.fromString(id),
                        attachmentIds = files.map { UUID.fromString(it) }.ifEmpty { null },
                    ),
                )
                current.update { it.copy(sending = false, sent = true, error = null, filesError = null) }
            } catch (failure: ApiFailure) {
                val field = fieldErrors(failure)
                val bodyError = field[FEEDBACK_BODY]
                val filesError = field[FEEDBACK_FILES]
                current.update {
                    it.copy(
                        sending = false, error = bodyError,
                        filesError = filesError,
                        // The general error shows only when no field carries one.
                        notice = if (bodyError == null && filesError == null) failure.shownText() else null,
                    )
                }
            }
        }
    }

    // Replaces the file's row with either the server id or an error, preferring the server's files
    // field error over the general text.
    private suspend fun upload(key: Int, file: Picked) {
        val finished = try {
            FeedbackFile(key, file.name, client.uploadFeedbackAttachment(file.body).id.toString())
        } catch (failure: ApiFailure) {
            // The failure is shown on this file's own row.
            val shown = fieldErrors(failure)[FEEDBACK_FILES] ?: failure.shownText()
            FeedbackFile(key, file.name, error = shown)
        }
        uploads.remove(key)
        current.update { it.copy(files = it.files.map { f -> if (f.key == key) finished else f }) }
    }

    companion object {
        val TOO_BIG: String = "Файл больше 20 МБ — сервер его не примет."
    }
}

const val FEEDBACK_BODY = "body"

const val FEEDBACK_FILES = "files"
