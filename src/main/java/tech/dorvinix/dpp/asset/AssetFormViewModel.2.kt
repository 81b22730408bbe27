package tech.dorvinix.dpp.asset

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Keyed
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.keyFor
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.api.UploadBody
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.AssetForm
import tech.dorvinix.dpp.capture.PhotoUpload
import tech.dorvinix.dpp.capture.Picked
import tech.dorvinix.dpp.capture.uploadPhoto
import tech.dorvinix.dpp.ui.Draft
import tech.dorvinix.dpp.ui.kit.PhotoOption
import tech.dorvinix.dpp.ui.kit.fieldErrors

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

    private val loaded = MutableStateFlow<Load<Dictionaries>>(Load.Loading)
    val dictionaries = loaded.asStateFlow()

    // Starts from the saved draft, if any.
    private val current = MutableStateFlow(AssetFormState(fields = draft?.read() ?: AssetFields()))

    val state: StateFlow<AssetFormState> = current.asStateFlow()

    init {
        load()
        viewModelScope.launch {
            // Every distinct fields value, including the first, is written to the draft until
            // forgetDraft nulls it.
            current.map { it.fields }.distinctUntilChanged().collect { draft?.write(it) }
        }
    }

    // Reloads only after a failed load.
    fun retry() {
        // A load that is loading or ready is never restarted.
        if (loaded.value is Load.Failed) load()
    }

    fun edit(change: (AssetFields) -> AssetFields) = current.update {
        if (it.busy) it else it.copy(fields = change(it.fields))
    }

    fun toggleTag(id: String) = edit {
        it.copy(tags = if (id in it.tags) it.tags - id else it.tags + id)
    }

    fun openPicker() = current.update { if (it.busy) it else it.copy(pickerOpen = true) }

    fun closePicker() {
        // Dropping the key makes any in-flight creation skip picking and error reporting.
        placeKey = null
        current.update { it.copy(pickerOpen = false, draft = null) }
    }

    fun pickPlace(id: String) = current.update {
        it.copy(fields = it.fields.copy(placeId = id), pickerOpen = false, draft = null)
    }

    fun startPlace() {
        placeKey = null
        current.update { it.copy(draft = PlaceDraft()) }
    }

    fun draftTitle(title: String) = current.update {
        it.copy(draft = it.draft?.copy(title = title))
    }

    fun createPlace() {
        val draft = current.value.draft ?: return
        if (draft.busy) return
        val title = draft.title.trim()
        // The key is stored before the request so the completion and failure paths can tell
        // whether this attempt is still the pending one.
        val assigned = keyFor(placeKey, title, newId)
        placeKey = assigned
        val key = assigned.key
        current.update { it.copy(draft = draft.copy(error = null, busy = true)) }
        viewModelScope.launch {
            try {
                val place = client.createLocation(propertyId, title, null, key)
                onPlaceCreated()
                // The picker list gains the place before the pending check, so it appears even if
                // this attempt was superseded.
                loaded.update { saved -> saved.withPlace(place.pickerItem()) }
                // A creation whose key is no longer pending, because the picker was closed or
                // another place was started, still adds the place to the list but must not pick it
                // or touch the current draft.
                if (placeKey?.key != key) return@launch
                placeKey = null
                // If the title was edited while the request ran, the new place is not picked, so
                // the newer text is not silently dropped; only the busy flag is cleared.
                val unchanged = current.value.draft?.title?.trim() == title
                if (unchanged) {
                    pickPlace(place.id.toString())
                } else {
                    current.update { it.copy(draft = it.draft?.copy(busy = false)) }
                }
            } catch (e: ApiFailure) {
                // Failures of a superseded attempt are dropped, leaving the newer draft's error
                // untouched.
                if (placeKey?.key != key) return@launch
                val message = fieldErrors(e)["title"] ?: e.detail ?: e.shownText()
                current.update { it.copy(draft = it.draft?.copy(error = message, busy = false)) }
            }
        }
    }

    fun chooseCover(id: String) = current.update {
        if (it.busy) it else it.copy(
            fields = it.fields.copy(coverMediaId = id),
            errors = it.errors - "cover_media_id",
        )
    }

    fun shootCover(jpeg: ByteArray) = uploadCover(UploadBody.jpeg(jpeg))

    fun pickCover(picked: Picked) = uploadCover(picked.body)

    private fun uploadCover(body: UploadBody) {
        val snapshot = current.value
        // Only one upload runs at a time, and none while saving.
        if (snapshot.busy || snapshot.uploading) return
        current.update { it.copy(uploading = true, errors = it.errors - "cover_media_id") }
        viewModelScope.launch {
            val result = uploadPhoto(client, propertyId, body)
            current.update {
                when (result) {
                    is PhotoUpload.Done ->
                        it.copy(
                            fields = it.fields.copy(coverMediaId = result.mediaId),
                            uploading = false,
                        )
                    is PhotoUpload.Refused ->
                        it.copy(errors = it.errors + ("cover_media_id" to result.error), uploading = false)
                }
            }
        }
    }

    fun submit() {
        // The fields are captured once; edit() ignores changes while busy, so this is what gets
        // sent.
        val snapshot = current.value
        // Ready also means that in edit mode base is already set, so the patch in send can rely on
        // it.
        if (snapshot.busy || snapshot.uploading || loaded.value !is Load.Ready) return
        current.update { it.copy(busy = true, detail = null) }
        viewModelScope.launch {
            try {
                val asset = send(snapshot.fields)
                // The create key survives failures, so a retry passes the previous key back to
                // keyFor; it is cleared only after success.
                createKey = null
                current.update { it.copy(busy = false, errors = emptyMap(), remoteErrors = emptyMap()) }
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

    private suspend fun send(fields: AssetFields): Wire.Asset = when (mode) {
        FormMode.New -> {
            val assigned = keyFor(createKey, fields, newId)
            createKey = assigned
            client.createAsset(propertyId, fields.create(assigned.key))
        }
        is FormMode.Edit -> client.patchAsset(propertyId, mode.assetId, fields.patch(checkNotNull(base)))
    }

    private suspend fun refused(sent: AssetFields, e: ApiFailure) {
        // A stale edit is re-based on the server's current copy.
        if (e.code == ErrorCode.Stale && mode is FormMode.Edit) {
            // A stale edit skips the field-error handling below; restamp sets its own errors and
            // detail.
            restamp(mode.assetId, sent, e)
            return
        }
        val byField = fieldErrors(e)
        // Without an error on a known field, the message is shown on the form itself.
        val remainder = byField.keys.intersect(KNOWN_FIELDS).isEmpty()
        current.update {
            it.copy(
                busy = false,
                errors = byField,
                detail = if (remainder) e.detail ?: e.shownText() else null,
            )
        }
    }

    // Fetches the current copy after a stale edit and merges the carer's changes onto it.
    private suspend fun restamp(assetId: String, sent: AssetFields, stale: ApiFailure) {
        try {
            // The old server copy is kept as the merge base before base is replaced.
            val captured = base
            val previous = checkNotNull(captured).fields()
            val current = client.assetForm(propertyId, assetId)
            // Later patches are computed against the fresh copy; if the fetch fails, base keeps
            // the old one.
            base = current
            val reconstructed = current.fields()
            // this.current is needed because the local val shadows the state flow.
            this.current.update {
                it.copy(
                    fields = rebase(it.fields, sent, previous, reconstructed),
                    cover = current.cover(),
                    errors = emptyMap(),
                    remoteErrors = fieldErrors(stale),
                    detail = stale.detail ?: stale.shownText(),
                    busy = false,
                )
            }
        } catch (e: ApiFailure) {
            current.update { it.copy(detail = e.shownText(), busy = false) }
        }
    }

    private fun load() {
        loaded.value = Load.Loading
        viewModelScope.launch {
            loaded.value = try {
                val available = client.dictionaries(propertyId)
                val gallery = client.gallery(propertyId).items
                // Photos are set even if the edit form fetch then fails.
                current.update { it.copy(photos = gallery.map { item -> PhotoOption(item.id, item.title, item.thumbUrl) }) }
                val existing = mode
                if (existing is FormMode.Edit) {
                    val form = client.assetForm(propertyId, existing.assetId)
                    base = form
                    current.update { it.copy(fields = form.fields(), cover = form.cover()) }
                }
                Load.Ready(available)
            } catch (e: ApiFailure) {
                Load.Failed(e.shownText())
            }
        }
    }
}
