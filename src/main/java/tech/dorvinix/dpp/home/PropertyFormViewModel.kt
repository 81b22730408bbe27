/*
 * Drives a form for creating a property: on construction it loads the kind options for the picker
 * into kinds, and keeps the form's fields, per-field errors, picker visibility, saving flag and
 * notice in state. Edits and picks change state, and each one drops the errors of the fields it
 * changed. submit runs only when kinds is Ready and no save is running. It sends the fields under
 * a client event id, reports the created property through onSaved, and on an ApiFailure spreads
 * the server's errors over the form fields.
 */
package tech.dorvinix.dpp.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Keyed
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.keyFor
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.model.Property
import tech.dorvinix.dpp.api.model.PropertyCreate
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.fieldErrors
import java.util.UUID

/**
 * The property form. The kind picker's items come from [DppClient.properties].
 */
class PropertyFormViewModel(
    private val client: DppClient,
    private val onSaved: (Property) -> Unit,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {

    /** Key of the last create attempt, handed back to [keyFor] on the next submit. */
    private var createKey: Keyed<PropertyFields>? = null

    private val _kinds = MutableStateFlow<Load<List<PickerItem>>>(Load.Loading)
    val kinds: StateFlow<Load<List<PickerItem>>> = _kinds.asStateFlow()

    private val _state = MutableStateFlow(PropertyFormState())
    val state: StateFlow<PropertyFormState> = _state.asStateFlow()

    init {
        load()
    }

    fun retry() {
        // Only a failed load is redone, so a loading or ready list is never reset.
        if (_kinds.value is Load.Failed) load()
    }

    // While saving, edits are dropped. Otherwise only errors of fields whose value changed are
    // removed: changing title from "A" to "AB" drops the "title" error but keeps an "address"
    // error.
    fun edit(change: PropertyFields.() -> PropertyFields) = _state.update { s ->
        if (s.saving) return@update s
        val next = change(s.fields)
        s.copy(fields = next, errors = s.errors - s.fields.changedIn(next))
    }

    fun openPicker() = _state.update { s -> if (s.saving) s else s.copy(picking = true) }

    fun closePicker() = _state.update { it.copy(picking = false) }

    fun pick(kind: String) = _state.update {
        it.copy(
            fields = it.fields.copy(kind = kind),
            errors = it.errors - "kind",
            picking = false,
        )
    }

    fun submit() {
        val s = _state.value
        // Submitting needs the kind options to be loaded, since the kind is picked from them.
        if (s.saving || _kinds.value !is Load.Ready) return
        _state.update { it.copy(saving = true, notice = null) }
        viewModelScope.launch {
            try {
                // The key is stored so the next submit passes it back to keyFor, and its string
                // must parse as a UUID.
                val key = createKey.keyFor(s.fields, newId)
                createKey = key

                val created = client.createProperty(s.fields.create(UUID.fromString(key.key)))

                // On success the errors are cleared before the caller is told.
                _state.update { it.copy(saving = false, errors = emptyMap()) }
                onSaved(created)
            } catch (failure: ApiFailure) {
                val byField = fieldErrors(failure)
                // With errors {"title"}, the notice is null and the error shows at the field; with
                // {"owner"} or no errors at all, the failure text shows as the notice.
                val onKnownField = byField.keys.any { it in KNOWN_FIELDS }
                _state.update {
                    it.copy(
                        saving = false,
                        errors = byField,
                        notice = if (onKnownField) null else failure.shownText(),
                    )
                }
            }
        }
    }

    private fun load() {
        // The list is reset to Loading first, so a retry shows loading again instead of the old
        // failure.
        _kinds.value = Load.Loading
        viewModelScope.launch {
            _kinds.value = try {
                Load.Ready(client.properties().kindOptions.map { PickerItem(it.value, it.label) })
            } catch (failure: ApiFailure) {
                Load.Failed(failure.shownText())
            }
        }
    }
}

/** The field names the form shows errors on; when none of them has an error,
 *  the failure text is shown instead. */
private val KNOWN_FIELDS = setOf("title", "address", "kind")

/** The field names whose value differs between the two snapshots - their
 *  errors are cleared on edit. */
private fun PropertyFields.changedIn(next: PropertyFields): Set<String> = buildSet {
    if (title != next.title) add("title")
    if (address != next.address) add("address")
    if (kind != next.kind) add("kind")
}

/** The submitted shape; a blank address is sent as null. */
private fun PropertyFields.create(clientEventId: UUID) = PropertyCreate(
    title = title,
    kind = kind,
    address = address.takeIf { !it.isNullOrBlank() },
    clientEventId = clientEventId,
)
