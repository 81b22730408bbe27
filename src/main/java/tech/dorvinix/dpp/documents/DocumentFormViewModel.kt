package tech.dorvinix.dpp.documents

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Keyed
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.MAX_FILE_BYTES
import tech.dorvinix.dpp.api.Purpose
import tech.dorvinix.dpp.api.model.Documents
import tech.dorvinix.dpp.capture.Picked
import tech.dorvinix.dpp.capture.UploadViewModel
import tech.dorvinix.dpp.keyFor
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.ui.kit.fieldErrors
import tech.dorvinix.dpp.api.model.DocumentCreate
import tech.dorvinix.dpp.ui.isoDay
import tech.dorvinix.dpp.ui.kit.PickerItem

/**
 * The document form's ViewModel.
 *
 * [assetId], when set, is the asset the documents are loaded for; [type], when
 * given, is the type the form starts with. [onSaved] runs once the document
 * has been created.
 *
 * The file is uploaded first, with the document's purpose; the document is
 * created after it, under a key from [newId].
 */
class DocumentFormViewModel(
    private val client: DppClient,
    private val propertyId: String,
    private val assetId: String?,
    type: String?,
    private val onSaved: () -> Unit,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {
    private val loaded = MutableStateFlow<Load<Documents>>(Load.Loading)

    /** What the server offers; still loading, or a failure to retry from. */
    val options: StateFlow<Load<Documents>> = loaded.asStateFlow()

    private val current = MutableStateFlow(DocumentFormState(DocumentFields(type = type ?: "")))

    /** What is on the form. */
    val state: StateFlow<DocumentFormState> = current.asStateFlow()

    private var file: Picked? = null
    private var mediaId: String? = null
    private var createKey: Keyed<Pair<DocumentFields, String>>? = null

    init {
        load()
    }

    /** Asks again when the options did not come. */
    fun retry() {
        // A running load or options already loaded are never replaced.
        if (loaded.value is Load.Failed) load()
    }

    private fun load() {
        // Loading is set before the launch, so retry cannot start a second request meanwhile.
        loaded.value = Load.Loading
        viewModelScope.launch {
            loaded.value =
                try {
                    Load.Ready(client.documents(propertyId, assetId))
                } catch (failure: ApiFailure) {
                    Load.Failed(failure.shownText())
                }
        }
    }

    /** Changes the fields, unless a save is running. */
    fun edit(change: DocumentFields.() -> DocumentFields) {
        current.update { if (it.saving) it else it.copy(fields = it.fields.change()) }
    }

    /**
     * Picks the file. A file over the limit is refused here, before any
     * upload is made.
     */
    internal fun pickFile(picked: Picked) {
        // This check comes before mediaId is cleared, so a save in progress keeps the media it is
        // using.
        if (current.value.saving) return
        // A different file needs an upload of its own.
        mediaId = null
        // 25 MiB
        if (picked.body.length > MAX_FILE_BYTES) {
            file = null
            // The earlier file is dropped as well, so an oversized pick never leaves an older file
            // to be submitted.
            current.update { it.copy(fileName = null, errors = it.errors + ("document_file" to UploadViewModel.TOO_BIG)) }
            return
        }
        file = picked
        current.update { it.copy(fileName = picked.name, errors = it.errors - "document_file") }
    }

    /** Shows the picker, unless a save is running. */
    fun openPicker(picker: DocumentPicker) {
        current.update { if (it.saving) it else it.copy(picking = picker) }
    }

    fun closePicker() {
        current.update { it.copy(picking = null) }
    }

    /** Takes the entry for the picker that is showing, and closes it. */
    fun pick(id: String) {
        current.update {
            it.copy(
                fields =
                    when (it.picking) {
                        DocumentPicker.Type -> it.fields.copy(type = id)
                        DocumentPicker.Link -> it.fields.copy(link = id)
                        // With no picker showing, the fields stay unchanged.
                        null -> it.fields
                    },
                picking = null,
            )
        }
    }

    fun submit() {
        // The fields are read once here. edit is refused while saving, so they match what gets
        // sent.
        val form = current.value
        // Submitting does nothing until the options have loaded, because the created document
        // needs their link.
        val documents = (loaded.value as? Load.Ready)?.value ?: return
        if (form.saving) return
        val picked = file
        if (picked == null) {
            // An existing file error, such as the size refusal, is kept rather than replaced by
            // CHOOSE_FILE.
            current.update { it.copy(errors = it.errors + ("document_file" to (it.errors["document_file"] ?: CHOOSE_FILE))) }
            return
        }
        current.update { it.copy(notice = null, saving = true) }
        viewModelScope.launch {
            // A media already uploaded is reused, so the file's bytes do not
            // go up again when only the document was refused.
            val media =
                mediaId ?: try {
                    client.uploadMedia(propertyId, Purpose.Document, picked.body).id.toString().also { mediaId = it }
                } catch (failure: ApiFailure) {
                    // Only the upload's "file" error is moved under "document_file". Without one,
                    // the failure's field errors are used as they are.
                    return@launch refused(failure, failure.fields["file"]?.let { mapOf("document_file" to it) })
                }

            try {
                // The last key is kept in createKey and handed back to keyFor with the fields and
                // media id it was made for.
                val keyed = createKey.keyFor(form.fields to media, newId).also { createKey = it }
                client.createDocument(propertyId, form.fields.create(media, documents.link, UUID.fromString(keyed.key)))
            } catch (failure: ApiFailure) {
                return@launch refused(failure, null)
            }

            current.update { it.copy(errors = emptyMap(), saving = false) }
            // This runs only after both calls succeed and saving has been cleared.
            onSaved()
        }
    }

    /**
     * A refusal ends the submission. The errors go under their fields; the
     * message is shown only when none of them belongs to this form.
     */
    private fun refused(
        e: ApiFailure,
        fileErrors: Map<String, String>?,
    ) {
        val errors = fileErrors ?: fieldErrors(e)
        // The file was refused, so the next save uploads it again.
        if ("document_file" in errors) mediaId = null
        // The message is dropped as soon as any error has a field on this form to show under.
        val inForm = errors.keys.any { it in KNOWN_FIELDS }
        current.update {
            it.copy(
                saving = false,
                errors = errors,
                notice = if (inForm) null else e.detail ?: e.shownText(),
            )
        }
    }

    companion object {
        /** Shown under the file field when no file has been picked. */
        const val CHOOSE_FILE = "Выберите файл."
    }
}

const val MANUAL_TYPE = "manual"

/**
 * Form field keys. "document_issued" and "document_valid" are the same keys create passes to
 * isoDay, so keep these names in step with those calls.
 */
internal val KNOWN_FIELDS = setOf(
    "document_type",
    "document_title",
    "document_issued",
    "document_valid",
    "document_link",
    "document_file",
)

/** Link-picker items: "Без привязки" first, then one row per option, labelled with its group. */
fun Documents.linkItems(): List<PickerItem> = listOf(
    PickerItem(id = "", title = "Без привязки"),
) + linkOptions.flatMap { g ->
    g.options.map { PickerItem(id = it.value, title = "${g.label}: ${it.label}") }
}

/** Shapes the add-document body; blank dates and a blank link are sent as null. */
@Throws(ApiFailure::class)
internal fun DocumentFields.create(
    mediaId: String,
    cardLink: String?, // takes precedence over the form's own link when set
    clientEventId: UUID,
): DocumentCreate = DocumentCreate(
    mediaId = UUID.fromString(mediaId),
    documentType = type,
    documentTitle = title,
    documentIssued = isoDay(issued, "document_issued").takeIf { it.isNotBlank() },
    documentValid = isoDay(valid, "document_valid").takeIf { it.isNotBlank() },
    documentLink = (cardLink ?: link).takeIf { it.isNotBlank() },
    clientEventId = clientEventId,
)
