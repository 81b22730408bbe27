package tech.dorvinix.dpp.memory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Keyed
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.UploadBody
import tech.dorvinix.dpp.capture.PhotoUpload
import tech.dorvinix.dpp.capture.Picked
import tech.dorvinix.dpp.capture.uploadPhoto
import tech.dorvinix.dpp.keyFor
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.ui.Draft
import tech.dorvinix.dpp.ui.kit.fieldErrors
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tech.dorvinix.dpp.api.model.NoteCreate
import tech.dorvinix.dpp.asset.pickerItem
import tech.dorvinix.dpp.ui.kit.PickerItem

/**
 * Drives the note form: loads its options, uploads photos and creates the note.
 * [newId] supplies the idempotency key used for [createKey].
 */
@Suppress("TooManyFunctions")
class NoteFormViewModel(
    private val client: DppClient,
    private val propertyId: String,
    private val assetId: String?,
    title: String?,
    body: String?,
    private val onSaved: () -> Unit,
    private val origin: String? = null,
    private var sourceTurn: Long? = null,
    /**
     * Saved copy of the fields, if any.
     * Written through whenever the fields change.
     */
    private var draft: Draft<NoteFields>? = null,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {
    /**
     * The idempotency key the next [DppClient.createNote] will use.
     */
    private var createKey: Keyed<NoteFields>? = null

    private val loaded = MutableStateFlow<Load<NoteOptions>>(Load.Loading)

    /**
     * The lists the form offers: loading, failed or ready.
     */
    val options: StateFlow<Load<NoteOptions>> = loaded.asStateFlow()
    private val current =
        MutableStateFlow(NoteFormState(draft?.read() ?: NoteFields(title = title.orEmpty(), body = body.orEmpty())))
    val state: StateFlow<NoteFormState> = current.asStateFlow()

    // Hands on only the fields of each form state.
    private inner class FieldsCollector(
        private val collector: FlowCollector<NoteFields>,
    ) : FlowCollector<NoteFormState> {
        override suspend fun emit(value: NoteFormState) {
            collector.emit(value.fields)
        }
    }

    private inner class FieldsFlow(
        private val source: Flow<NoteFormState>,
    ) : Flow<NoteFields> {
        override suspend fun collect(collector: FlowCollector<NoteFields>) {
            source.collect(FieldsCollector(collector))
        }
    }

    private inner class DraftWriter : FlowCollector<NoteFields> {
        override suspend fun emit(value: NoteFields) {
            draft?.write(value)
        }
    }

    init {
        load()
        viewModelScope.launch {
            // Only field changes reach the draft; distinctUntilChanged skips updates that touch
            // just saving, uploading, errors or the picker.
            FieldsFlow(current)
                .distinctUntilChanged()
                .collect(DraftWriter())
        }
    }

    /** Reload the lists.
     * Only done once they have failed. */
    fun retry() {
        // Loading or Ready lists are never reloaded.
        if (loaded.value is Load.Failed) load()
    }

    /** Apply one field change.
     * Ignored while [NoteFormState.saving]. */
    fun edit(change: (NoteFields) -> NoteFields) = current.update { s ->
        if (s.saving) s else s.copy(fields = change(s.fields))
    }

    /**
     * Append dictated speech to the body.
     * Non-blank text already there is joined to it with a space.
     */
    fun dictated(text: String) = edit { f ->
        f.copy(body = if (f.body.isBlank()) text else "${f.body.trimEnd()} $text")
    }

    fun openPicker(picker: NotePicker) = current.update { s ->
        if (s.saving) s else s.copy(picking = picker)
    }

    // Not guarded by saving, so the picker can always be dismissed.
    fun closePicker() = current.update { it.copy(picking = null) }

    /**
     * Write the picked choice into whichever field is being picked, and close the picker.
     */
    fun pick(id: String) = current.update { s ->
        val edited = when (s.picking) {
            NotePicker.Place -> s.fields.copy(locationId = id)
            NotePicker.Asset -> s.fields.copy(assetId = id)
            // With no picker open the fields stay as they are.
            null -> s.fields
        }
        s.copy(fields = edited, picking = null)
    }

    /**
     * Use a photo that has already been uploaded.
     */
    fun choosePhoto(id: String) = current.update { s ->
        if (s.saving) {
            s
        } else {
            s.copy(fields = s.fields.copy(photoId = id), errors = s.errors - "note_photo")
        }
    }

    /** Upload a photo picked from the library. */
    internal fun pickPhoto(picked: Picked) = uploadPhoto(picked.body)

    private fun uploadPhoto(body: UploadBody) {
        val s = current.value
        // Only one upload at a time, and none during a save.
        if (s.saving || s.uploading) return
        current.update { it.copy(uploading = true, errors = it.errors - "note_photo") }
        viewModelScope.launch {
            val result = client.uploadPhoto(propertyId, body)
            // Reads the latest state rather than the snapshot, since fields may be edited while
            // the upload runs.
            current.update { s ->
                when (result) {
                    is PhotoUpload.Done ->
                        s.copy(uploading = false, fields = s.fields.copy(photoId = result.mediaId))
                    is PhotoUpload.Refused ->
                        s.copy(uploading = false, errors = s.errors + ("note_photo" to result.error))
                }
            }
        }
    }

    /** Upload a photo shot with the camera. */
    fun shootPhoto(jpeg: ByteArray) = uploadPhoto(UploadBody.jpeg(jpeg))

    /**
     * Create the note.
     * Refused while saving, uploading, or before the options are ready.
     */
    fun submit() {
        val s = current.value
        // Checked against the snapshot taken just above, so a second tap while a save is in flight
        // returns here without launching again.
        if (s.saving || s.uploading || options.value !is Load.Ready) return
        current.update { it.copy(notice = null, saving = true) }
        viewModelScope.launch {
            try {
                val fields = s.fields
                val key = createKey.keyFor(fields, newId)
                // Kept across failures so the next submit hands the same key back to keyFor
                // instead of always drawing a fresh one from newId.
                createKey = key
                client.createNote(
                    propertyId,
                    fields.create(assetId, UUID.fromString(key.key), origin, sourceTurn),
                )
            } catch (cause: ApiFailure) {
                val errors = fieldErrors(cause)
                val staleTurn = errors[SOURCE_TURN_FIELD]
                // The server refused the source turn: drop it so the next submit goes
                // without that link.
                if (staleTurn != null) sourceTurn = null
                val mapped = errors.keys.any { it in KNOWN_FIELDS }
                // A refused source turn wins; otherwise no general message when any error belongs
                // to a field the form shows, else the failure's detail or shown text.
                val generalMessage = staleTurn ?: if (mapped) null else cause.detail ?: cause.shownText()
                current.update { it.copy(errors = errors, notice = generalMessage, saving = false) }
                return@launch
            }
            current.update { it.copy(errors = emptyMap(), saving = false) }
            // Clearing and then nulling the draft before onSaved means the collector writes
            // nothing further once the note exists.
            forgetDraft()
            onSaved()
        }
    }

    /** Called once the note has been accepted. */
    private fun forgetDraft() {
        draft?.clear()
        draft = null
    }

    private fun load() {
        // Set before launching, so retry sees Loading and cannot start a second load while one
        // runs.
        loaded.value = Load.Loading
        viewModelScope.launch {
            loaded.value = try {
                Load.Ready(client.noteOptions(propertyId, assetId))
            } catch (cause: ApiFailure) {
                Load.Failed(cause.shownText())
            }
        }
    }

    private companion object {
        /** The server's name for the source-turn field. */
        const val SOURCE_TURN_FIELD = "note_source_turn"
    }
}

/** Field keys the note form understands. */
private val KNOWN_FIELDS = setOf("note_title", "note_body", "note_location", "note_asset", "note_photo")

/** Opens the form's pickers: the property's places, assets and photos. */
internal suspend fun DppClient.noteOptions(propertyId: String, assetId: String?): NoteOptions =
    coroutineScope {
        // The three fetches run at once. If any one fails, coroutineScope cancels the others and
        // rethrows, so the form gets all its pickers or none. The notes are read only for their
        // photos.
        val notes = async { this@noteOptions.notes(propertyId, assetId) }
        val places = async { this@noteOptions.locations(propertyId).items }
        // A form already bound to an asset skips the asset fetch, so its asset picker is empty.
        val assets = async { if (assetId != null) emptyList() else this@noteOptions.assets(propertyId).items }
        NoteOptions(
            places = places.await().map { it.pickerItem() },
            assets = assets.await().map { PickerItem(it.id.toString(), it.title) },
            photos = notes.await().photos,
        )
    }

/** The wire value of a form: a field left empty rides the wire as an absent optional. */
internal fun NoteFields.create(
    assetId: String?,
    clientEventId: UUID,
    origin: String?,
    sourceTurn: Long?,
) = NoteCreate(
    noteTitle = title,
    noteBody = body.takeUnless { it.isBlank() },
    noteLocation = locationId.takeUnless { it.isBlank() },
    noteAsset = (assetId ?: this.assetId).takeUnless { it.isBlank() },
    notePhoto = photoId.takeUnless { it.isBlank() },
    noteOrigin = origin,
    noteSourceTurn = sourceTurn,
    clientEventId = clientEventId,
)
