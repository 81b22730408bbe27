/*
 * Loads a property's incident list (optionally narrowed to one asset) into one flow and keeps the
 * resolve form, pending delete and notice in a second flow. Resolving starts with openResolve,
 * which seeds a form from the incident's prior outcome. editResolve changes that form only while
 * it is not saving. resolve() then sends it under a client event id, and on success the form is
 * dropped, onChanged runs and the list is fetched again. Deleting works the same way, but it is
 * refused while a delete or a resolve form is pending.
 */
package tech.dorvinix.dpp.memory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.AppScreen
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.api.ShareScope
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.keyFor
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.fieldErrors
import tech.dorvinix.dpp.api.model.IncidentOutcome
import tech.dorvinix.dpp.api.model.IncidentResolve

/** Lists a property's incidents (optionally for one asset) and drives resolving and deleting them. */
class IncidentsViewModel(
    private val client: DppClient,
    private val propertyId: String,
    private val assetId: String?,
    private val onChanged: () -> Unit = {},
    private val onMerged: (Wire.MergeTarget) -> Unit = {},
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {

    // Only load() puts this back to Loading. reload() swaps in Ready or Failed directly, so a
    // refresh keeps the old list visible.
    private val loaded = MutableStateFlow<Load<Wire.Incidents>>(Load.Loading)
    val incidents: StateFlow<Load<Wire.Incidents>> = loaded.asStateFlow()
    private val current = MutableStateFlow(IncidentsState())
    val state: StateFlow<IncidentsState> = current.asStateFlow()

    init { load() }

    fun retry() {
        // Retrying only after a failure avoids restarting a fetch in flight or blanking a shown
        // list.
        if (loaded.value is Load.Failed) load()
    }

    /** A share target only for incidents that carry a non-blank share label. */
    fun shareOf(incident: Wire.Incident): AppScreen.Share? =
        incident.shareLabel
            ?.takeIf(String::isNotBlank)
            ?.let { AppScreen.Share(propertyId, ShareScope.Incident, incident.id) }

    fun openResolve(incident: Wire.Incident) {
        current.update {
            // An open form is left untouched so a second tap cannot overwrite unsaved edits. A new
            // form copies the prior outcome's values, or empty strings when there is none.
            if (it.resolving != null) it else it.copy(
                notice = null,
                resolving = incident.outcome.let { outcome ->
                    ResolveForm(
                        incidentId = incident.id,
                        title = incident.title,
                        prior = outcome,
                        resolution = outcome?.resolution.orEmpty(),
                        causeStatus = outcome?.causeStatus.orEmpty(),
                        causeText = outcome?.causeText.orEmpty(),
                    )
                },
            )
        }
    }

    fun closeResolve() = current.update {
        // A saving form cannot be closed, so the request's outcome still finds the form it belongs
        // to.
        if (it.resolving?.saving != true) it.copy(resolving = null) else it
    }

    // The change applies only to an open form that is not saving, so every edit, picker action and
    // save is locked while a request runs.
    fun editResolve(change: (ResolveForm) -> ResolveForm) =
        current.update { state ->
            state.resolving?.takeUnless(ResolveForm::saving)
                ?.let { state.copy(resolving = change(it)) } ?: state
        }

    fun openCausePicker() = editResolve { it.copy(picking = true) }
    fun closeCausePicker() = editResolve { it.copy(picking = false) }
    fun pickCause(item: PickerItem) =
        editResolve { it.copy(causeStatus = item.id, picking = false) }

    /** The key kept on the form is handed back to [keyFor], so a repeated attempt can reuse it. */
    fun resolve() {
        val form = current.value.resolving.takeUnless { it?.saving == true } ?: return
        val keyed = form.key.keyFor(listOf(form.resolution, form.causeStatus, form.causeText), newId)
        // The form is marked saving only after the key is computed. From here, edits and closes
        // are ignored until refused() clears saving or success drops the form.
        editResolve {
            it.copy(
                saving = true,
                key = keyed,
                notice = null,
            )
        }
        viewModelScope.launch {
            try {
                // The stored key is parsed back into a UUID and sent as the resolve body's
                // client_event_id.
                val uuid = UUID.fromString(keyed.key)
                client.resolveIncident(propertyId, form.incidentId, form.body(uuid))
            } catch (failure: ApiFailure) {
                refused(failure)
                return@launch
            }
            // The form is cleared before onChanged and the reload, so the list and the closed form
            // agree.
            current.update { it.copy(resolving = null) }
            onChanged()
            reload()
        }
    }

    /** Fetches the list again when one is shown, keeping it on screen until the new one arrives. */
    fun refresh() {
        if (loaded.value is Load.Ready) viewModelScope.launch { reload() }
    }

    fun delete(incidentId: String) {
        // Only one delete runs at a time, and none runs while a resolve form is open.
        if (current.value.deleting != null || current.value.resolving != null) return
        current.update { it.copy(deleting = incidentId, notice = null) }
        viewModelScope.launch {
            try {
                client.deleteIncident(propertyId, incidentId)
            } catch (failure: ApiFailure) {
                // NotFound means the incident is already gone, so it falls through to the success
                // path below.
                if (failure.code != ErrorCode.NotFound) {
                    current.update { it.copy(deleting = null, notice = failure.detail ?: failure.shownText()) }
                    return@launch
                }
            }
            current.update { it.copy(deleting = null) }
            onChanged()
            reload()
        }
    }

    private suspend fun refused(e: ApiFailure) {
        when (e.code) {
            // The incident moved on or is gone: drop the form and show the latest list.
            ErrorCode.Stale, ErrorCode.NotFound -> {
                // The notice goes on the screen state, not the form, because the form is dropped
                // here.
                current.update { it.copy(notice = e.detail ?: e.shownText(), resolving = null) }
                reload()
                return
            }
            else -> Unit
        }
        val fields = fieldErrors(e)
        // Errors on the form's own fields show beside them; otherwise the form gets the message.
        val belongHere = fields.keys.any(RESOLVE_FIELDS::contains)
        // Clearing saving re-enables the form, and a retry reuses the key kept on it. For example,
        // errors keyed "incident_cause_text" show beside that field with no form notice, while
        // errors only on other keys leave the fields clear and show the message instead.
        current.update { state ->
            state.resolving?.let {
                state.copy(
                    resolving = it.copy(
                        saving = false,
                        errors = fields,
                        notice = if (belongHere) null else e.detail ?: e.shownText(),
                    ),
                )
            } ?: state
        }
    }

    // Used at start-up and on retry, so the screen shows Loading before the first fetch completes.
    private fun load() {
        loaded.value = Load.Loading
        viewModelScope.launch { reload() }
    }

    private suspend fun reload() {
        loaded.value = try {
            Load.Ready(client.incidents(propertyId, assetId))
        } catch (failure: ApiFailure) {
            // The merge target is passed to onMerged only when the code is Merged and a target is
            // present. The list still becomes Failed either way.
            if (failure.merge != null && failure.code == ErrorCode.Merged) {
                failure.merge?.let { onMerged(it) }
            }
            Load.Failed(failure.shownText())
        }
    }
}

/** The resolve form field names. */
internal val RESOLVE_FIELDS = setOf(
    "incident_resolution",
    "incident_cause_status",
    "incident_cause_text",
)

/** The wire body for an incident resolve, carrying the given client_event_id; a blank cause text is sent as null. */
private fun ResolveForm.body(clientEventId: UUID) = IncidentResolve(
    incidentResolution = resolution,
    incidentCauseStatus = causeStatus,
    incidentCauseText = causeText.ifBlank { null },
    prior = prior,
    clientEventId = clientEventId,
)
