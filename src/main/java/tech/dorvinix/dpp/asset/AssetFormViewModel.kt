/*
 * Drives the asset create and edit form: it loads the dictionaries, the photo gallery and, when
 * editing, the server copy, then lets the UI change an AssetFields draft held in one state flow
 * and sends it as a create body or as a sparse patch. Creating a place inline and uploading a
 * cover photo run in viewModelScope and write their results into the same state. A refused stale
 * patch fetches the fresh copy and merges the user's changes onto it through rebase and keep,
 * while other refusals become per-field errors or a form-level notice. The keys for create and
 * place requests are kept in fields and passed back to keyFor with the current input on each
 * attempt.
 */
package tech.dorvinix.dpp.asset

import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.model.AssetCreate
import tech.dorvinix.dpp.api.model.AssetForm
import tech.dorvinix.dpp.api.model.AssetPatch
import tech.dorvinix.dpp.ui.dayText
import tech.dorvinix.dpp.ui.isoDay
import tech.dorvinix.dpp.ui.kit.PhotoOption
import tech.dorvinix.dpp.ui.kit.PickerItem
import java.util.UUID
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Keyed
import tech.dorvinix.dpp.keyFor
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.api.UploadBody
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.capture.PhotoUpload
import tech.dorvinix.dpp.capture.Picked
import tech.dorvinix.dpp.capture.uploadPhoto
import tech.dorvinix.dpp.ui.Draft
import tech.dorvinix.dpp.ui.kit.fieldErrors

/**
 * Server field names that count as errors shown beside a field; refused uses this set to decide
 * whether the failure message must go to the form notice instead.
 */
private val KNOWN_FIELDS = setOf(
    "kind", "title", "manufacturer", "model",
    "serial", "installed", "warranty_until", "location_id", "asset_tags", "asset_new_tag", "cover_media_id",
)

/**
 * Appends a newly created place to the loaded place list; while the dictionaries are still loading
 * or have failed, the load is returned unchanged and nothing is added.
 */
private fun Load<Dictionaries>.withPlace(place: PickerItem): Load<Dictionaries> =
    if (this is Load.Ready) {
        Load.Ready(value.copy(places = value.places + place))
    } else {
        this
    }

/**
 * Maps the server form values to the draft's text forms: the warranty date goes through dayText,
 * tag ids become strings and a missing cover becomes an empty string, so patch and rebase compare
 * like with like.
 */
internal fun AssetForm.fields() = AssetFields(
    kind = values.kind,
    title = values.title,
    manufacturer = values.manufacturer,
    model = values.model,
    serial = values.serial,
    installed = values.installed,
    warrantyUntil = dayText(values.warrantyUntil),
    locationId = values.locationId,
    tags = assetTags.map { it.toString() }.toSet(),
    cover = values.coverMediaId ?: "",
)

/**
 * The recorded cover as a picker option, or null when the asset has no cover media.
 */
internal fun AssetForm.cover(): PhotoOption? =
    values.coverMediaId?.let { PhotoOption(it, "Обложка", thumbUrl) }

/** Create payload from the draft; blank fields are sent as null. */
@Throws(ApiFailure::class)
internal fun AssetFields.create(clientEventId: String) = AssetCreate(
    kind = kind,
    title = title,
    manufacturer = manufacturer.ifBlank { null },
    model = model.ifBlank { null },
    serial = serial.ifBlank { null },
    installed = installed.ifBlank { null },
    warrantyUntil = isoDay(warrantyUntil, "warranty_until").ifBlank { null },
    locationId = locationId.ifBlank { null }?.let(UUID::fromString),
    assetTags = tags.map(UUID::fromString).ifEmpty { null },
    assetNewTag = newTag.ifBlank { null },
    coverMediaId = cover.ifBlank { null }?.let(UUID::fromString),
    clientEventId = UUID.fromString(clientEventId),
)

/** Rebase the draft onto freshly loaded values. A field takes the new value
 *  `now` only when neither the draft nor the sent values changed it from
 *  `was`; otherwise the draft's value stays. The new-tag text always stays. */
internal fun AssetFields.rebase(sent: AssetFields, was: AssetFields, now: AssetFields) = AssetFields(
    kind = keep(kind, sent.kind, was.kind, now.kind),
    title = keep(title, sent.title, was.title, now.title),
    manufacturer = keep(manufacturer, sent.manufacturer, was.manufacturer, now.manufacturer),
    model = keep(model, sent.model, was.model, now.model),
    serial = keep(serial, sent.serial, was.serial, now.serial),
    installed = keep(installed, sent.installed, was.installed, now.installed),
    warrantyUntil = keep(warrantyUntil, sent.warrantyUntil, was.warrantyUntil, now.warrantyUntil),
    locationId = keep(locationId, sent.locationId, was.locationId, now.locationId),
    tags = keep(tags, sent.tags, was.tags, now.tags),
    newTag = newTag,
    cover = keep(cover, sent.cover, was.cover, now.cover),
)

/**
 * Three-way choice for one field. Example: was "A" and the server now has "B"; a draft that still
 * holds "A" and sent "A" takes "B". If the user typed "C", or had sent "C" before the conflict,
 * the current draft value is kept.
 */
private fun <T> keep(current: T, sent: T, was: T, now: T): T =
    if (current != was || sent != was) current else now

/**
 * Sparse edit payload: only the changed fields, with `version` and — only when
 * the tags were edited — the form's `tagsFingerprint`. A no-op (nothing
 * changed) yields a version-only body.
 */
@Throws(ApiFailure::class)
internal fun AssetFields.patch(form: AssetForm): AssetPatch {
    // The server copy in draft form, so unchanged fields compare equal and are left null in the
    // patch.
    val new = form.fields()
    // Tags count as edited when the id set differs or a new tag is typed; only then are the
    // fingerprint and the full tag list sent, so a patch that leaves tags alone carries neither.
    val tagsEdited = tags != new.tags || !newTag.isNullOrBlank()
    return AssetPatch(
        version = form.version,
        tagsFingerprint = form.tagsFingerprint.takeIf { tagsEdited },
        kind = kind.takeIf { it != new.kind },
        title = title.takeIf { it != new.title },
        manufacturer = manufacturer.takeIf { it != new.manufacturer },
        model = model.takeIf { it != new.model },
        serial = serial.takeIf { it != new.serial },
        installed = installed.takeIf { it != new.installed },
        warrantyUntil = warrantyUntil.takeIf { it != new.warrantyUntil }?.let { isoDay(it, "warranty_until") },
        locationId = locationId.takeIf { it != new.locationId }?.ifBlank { null }?.let(UUID::fromString),
        assetTags = if (tagsEdited) tags.map(UUID::fromString) else null,
        assetNewTag = newTag.ifBlank { null },
        coverMediaId = cover.takeIf { it != new.cover },
    )
}

/**
 * mode chooses create or patch in send; draft, when given, seeds the first state and receives each
 * distinct fields value; newId supplies fresh keys.
 */
class AssetFormViewModel(
    private val client: DppClient,
    private val propertyId: String,
    private val mode: FormMode,
    private val onSaved: (Wire.Asset) -> Unit,
    // Called after a new place has been created.
    private val onPlaceCreated: () -> Unit = {},
    private var draft: Draft<AssetFields>? = null,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {
    // Server copy of the asset being edited; edits are patched against it.
    private var base: AssetForm? = null

    // Key for the create request, cleared once a save succeeds.
    private var createKey: Keyed<AssetFields>? = null

    // Key for the pending place creation; cleared when the picker closes or a new place is started.
    private var placeKey: Keyed<String>? = null

    // submit does nothing until this is Ready, and retry reloads only from Failed.
    private val loaded = MutableStateFlow<Load<Dictionaries>>(Load.Loading)
    val dictionaries = loaded.asStateFlow()

    // Starts from the saved draft, if any.
    private val current = MutableStateFlow(AssetFormState(fields = draft?.read() ?: AssetFields()))

    val state: StateFlow<AssetFormState> = current.asStateFlow()

    init {
        load()
        // The draft property is read on every emission, so once forgetDraft sets it to null, later
        // field changes are no longer saved.
        viewModelScope.launch {
            current.map { it.fields }.distinctUntilChanged().collect { draft?.write(it) }
        }
    }

    // Reloads only after a failed load.
    fun retry() {
        if (loaded.value is Load.Failed) load()
    }

    // Edits are ignored while a save is running, so the fields on screen cannot change under a
    // submit in flight.
    fun edit(change: AssetFields.() -> AssetFields) = current.update {
        if (it.busy) it else it.copy(fields = change(it.fields))
    }

    fun toggleTag(id: String) = edit {
        copy(tags = if (id in tags) tags - id else tags + id)
    }

    fun openPicker() = current.update { if (it.busy) it else it.copy(picking = true) }

    fun closePicker() {
        placeKey = null
        current.update { it.copy(picking = false, draft = null) }
    }

    // Choosing a place also closes the picker and discards any inline place draft.
    fun pickPlace(id: String) = current.update {
        it.copy(fields = it.fields.copy(locationId = id), picking = false, draft = null)
    }

    // Dropping placeKey means keyFor starts the next createPlace without the earlier key.
    fun startPlace() {
        placeKey = null
        current.update { it.copy(draft = PlaceDraft()) }
    }

    fun draftTitle(title: String) = current.update {
        it.copy(draft = it.draft?.copy(title = title))
    }

    fun createPlace() {
        val draft = current.value.draft ?: return
        // A second tap while the request is running is ignored.
        if (draft.busy) return
        val title = draft.title.trim()
        // The assigned key is stored so the coroutine can tell later whether its request is still
        // the current one.
        val assigned = placeKey.keyFor(title, newId)
        placeKey = assigned
        val key = assigned.key
        current.update { it.copy(draft = draft.copy(error = null, busy = true)) }
        viewModelScope.launch {
            try {
                val place = client.createLocation(propertyId, title, null, key)
                // The callback and the list append run even for a response that is no longer
                // current, since the place now exists on the server.
                onPlaceCreated()
                loaded.update { saved -> saved.withPlace(place.pickerItem()) }
                // closePicker or startPlace clear placeKey, so a late response leaves the current
                // draft alone.
                if (placeKey?.key != key) return@launch
                placeKey = null
                // The new place is selected only if the title was not retyped meanwhile. Example:
                // sent "Kitchen", draft now "Kitchen 2": nothing is picked and the draft just
                // leaves busy.
                val unchanged = current.value.draft?.title?.trim() == title
                if (unchanged) {
                    pickPlace(place.id.toString())
                } else {
                    current.update { it.copy(draft = it.draft?.copy(busy = false)) }
                }
            } catch (e: ApiFailure) {
                if (placeKey?.key != key) return@launch
                // The server's error on the title field comes first, then the failure detail, then
                // the general shown text.
                val message = fieldErrors(e)["title"] ?: e.detail ?: e.shownText()
                current.update { it.copy(draft = it.draft?.copy(error = message, busy = false)) }
            }
        }
    }

    fun chooseCover(id: String) = current.update {
        if (it.busy) it else it.copy(
            fields = it.fields.copy(cover = id),
            errors = it.errors - "cover_media_id",
        )
    }

    fun shootCover(jpeg: ByteArray) = uploadCover(UploadBody.jpeg(jpeg))

    internal fun pickCover(picked: Picked) = uploadCover(picked.body)

    private fun uploadCover(body: UploadBody) {
        val snapshot = current.value
        // Only one upload at a time, and none while a save is running.
        if (snapshot.busy || snapshot.uploading) return
        current.update { it.copy(uploading = true, errors = it.errors - "cover_media_id") }
        viewModelScope.launch {
            val result = client.uploadPhoto(propertyId, body)
            // Done makes the uploaded media id the cover; Refused puts its error on
            // cover_media_id.
            current.update {
                when (result) {
                    is PhotoUpload.Done ->
                        it.copy(
                            fields = it.fields.copy(cover = result.mediaId),
                            uploading = false,
                        )
                    is PhotoUpload.Refused ->
                        it.copy(errors = it.errors + ("cover_media_id" to result.error), uploading = false)
                }
            }
        }
    }

    fun submit() {
        val snapshot = current.value
        // The snapshot taken here, before busy is set, is exactly what gets sent.
        if (snapshot.busy || snapshot.uploading || loaded.value !is Load.Ready) return
        current.update { it.copy(busy = true, notice = null) }
        viewModelScope.launch {
            try {
                val asset = send(snapshot.fields)
                // Clearing the key after success makes the next create draw a new one.
                createKey = null
                current.update { it.copy(busy = false, errors = emptyMap(), recorded = emptyMap()) }
                forgetDraft()
                onSaved(asset)
            } catch (e: ApiFailure) {
                refused(snapshot.fields, e)
            }
        }
    }

    private fun forgetDraft() {
        draft?.clear()
        draft = null
    }

    // load sets base before it publishes Ready and submit requires Ready, so base is present when
    // a patch is built.
    private suspend fun send(fields: AssetFields): Wire.Asset = when (mode) {
        FormMode.New -> {
            val assigned = createKey.keyFor(fields, newId)
            createKey = assigned
            client.createAsset(propertyId, fields.create(assigned.key))
        }
        is FormMode.Edit -> client.patchAsset(propertyId, mode.assetId, fields.patch(checkNotNull(base)))
    }

    private suspend fun refused(sent: AssetFields, e: ApiFailure) {
        // A stale edit is re-based on the server's current copy.
        if (e.code == ErrorCode.Stale && mode is FormMode.Edit) {
            restamp(mode.assetId, sent, e)
            return
        }
        val byField = fieldErrors(e)
        // Without an error on a known field, the message is shown on the form itself.
        val noKnownFieldError = byField.keys.intersect(KNOWN_FIELDS).isEmpty()
        current.update {
            it.copy(
                busy = false,
                errors = byField,
                notice = if (noKnownFieldError) e.detail ?: e.shownText() else null,
            )
        }
    }

    // Fetches the current copy after a stale edit and merges the user's changes onto it.
    private suspend fun restamp(assetId: String, sent: AssetFields, stale: ApiFailure) {
        try {
            // The previous copy must be read before base is replaced, since it is the common
            // ancestor for rebase.
            val previous = checkNotNull(base).fields()
            val fresh = client.assetForm(propertyId, assetId)
            base = fresh
            val reconstructed = fresh.fields()
            // Current errors are cleared, while the stale failure's field errors go to recorded
            // alongside its message as the notice.
            current.update {
                it.copy(
                    fields = it.fields.rebase(sent, previous, reconstructed),
                    recordedCover = fresh.cover(),
                    errors = emptyMap(),
                    recorded = fieldErrors(stale),
                    notice = stale.detail ?: stale.shownText(),
                    busy = false,
                )
            }
        } catch (e: ApiFailure) {
            // If the refetch fails, base and the fields keep their old values and only the notice
            // changes.
            current.update { it.copy(notice = e.shownText(), busy = false) }
        }
    }

    // Steps run in order: the gallery photos are published as soon as they arrive, and in edit
    // mode the server values replace the draft fields before Ready is set. A failure at any step
    // yields Failed, keeping any photos already set.
    private fun load() {
        loaded.value = Load.Loading
        viewModelScope.launch {
            loaded.value = try {
                val available = client.dictionaries(propertyId)
                val gallery = client.gallery(propertyId).items
                current.update { it.copy(photos = gallery.map { item -> PhotoOption(item.id, item.title, item.thumbUrl) }) }
                if (mode is FormMode.Edit) {
                    val form = client.assetForm(propertyId, mode.assetId)
                    base = form
                    current.update { it.copy(fields = form.fields(), recordedCover = form.cover()) }
                }
                Load.Ready(available)
            } catch (e: ApiFailure) {
                Load.Failed(e.shownText())
            }
        }
    }
}
