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
import tech.dorvinix.dpp.IncidentPrefill
import tech.dorvinix.dpp.Keyed
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ShareScope
import tech.dorvinix.dpp.api.model.IncidentValues
import tech.dorvinix.dpp.keyFor
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.fieldErrors

/**
 * Everything the screen decides, and nothing it merely draws.
 */
class IncidentFormViewModel(
    private val client: DppClient,
    private val propertyId: String,
    private val assetId: String?,
    private val prefill: IncidentPrefill?,
    private val onSaved: () -> Unit,
    private val onDone: () -> Unit,
    private val onShare: (AppScreen.Share) -> Unit = {},
    private val newId: () -> String = { java.util.UUID.randomUUID().toString() },
) : ViewModel() {

    private var createKey: Keyed<IncidentFields>? = null
    // Null until a parse succeeds. A later successful parse replaces it, and it goes with every
    // submit.
    private var draft: IncidentValues? = null

    private val loaded = MutableStateFlow<Load<IncidentOptions>>(Load.Loading)

    /** Picker options for the form. */
    val options: StateFlow<Load<IncidentOptions>> = loaded.asStateFlow()

    private val current = MutableStateFlow(IncidentFormState(fields(prefill)))
    val state: StateFlow<IncidentFormState> = current.asStateFlow()

    init { load() }

    fun retry() {
        // Only a failed load is retried, so a retry never starts a second load or discards ready
        // options.
        if (loaded.value is Load.Failed) load()
    }

    fun edit(change: (IncidentFields) -> IncidentFields) = current.update {
        if (!it.busy) it.copy(fields = change(it.fields)) else it
    }

    /** A dictated line is appended rather than substituted. */
    fun dictated(text: String) = current.update {
        val existing = it.fields.text
        // For example, "Leak  " plus "near door" becomes "Leak near door".
        it.copy(
            fields = it.fields.copy(
                text = if (existing.isBlank()) text else "${existing.trimEnd()} $text",
            ),
        )
    }

    fun openPicker(picker: IncidentPicker) = current.update {
        if (it.busy) it else it.copy(picking = picker)
    }

    fun closePicker() = current.update { it.copy(picking = null) }

    /** A selection changes only its own field and closes the picker. */
    fun pick(item: PickerItem) = current.update {
        val fields = it.fields
        val selected = when (it.picking) {
            // With no picker open, the fields stay unchanged.
            null -> fields
            IncidentPicker.Asset -> fields.copy(assetId = item.id)
            IncidentPicker.Place -> fields.copy(placeId = item.id)
        }
        it.copy(fields = selected, picking = null)
    }

    /** Proposes values from the free text. */
    fun parse() {
        val entered = current.value
        val options = (loaded.value as? Load.Ready)?.value
        // While options are loading or failed, options is null and parsing does nothing.
        if (entered.busy || options?.textEnabled != true) return

        current.update { it.copy(parsing = true, message = null) }
        viewModelScope.launch {
            try {
                val result = client.parseIncident(propertyId, parse(entered.fields, assetId))
                draft = if (assetId != null) offCard(result.draft) else result.draft
                current.update {
                    it.copy(
                        fields = fields(if (assetId != null) offCard(result.values) else result.values, it.fields),
                        draftFields = result.fields.associateBy { f -> f.key },
                        errors = emptyMap(),
                        parsing = false,
                    )
                }
            } catch (failure: ApiFailure) {
                refused(failure)
            }
        }
    }

    fun submit() {
        val entered = current.value
        // Submitting needs loaded options as well as an idle form.
        if (entered.busy || loaded.value !is Load.Ready) return

        current.update { it.copy(busy = true, message = null) }
        viewModelScope.launch {
            // The key is taken over the fields without their text.
            val fields = entered.fields.copy(text = "")
            // The previous key is passed back in and the result stored, so keyFor sees every
            // earlier submission from this form.
            val keyed = keyFor(createKey, fields, newId).also { createKey = it }
            try {
                val result = client.createIncident(
                    propertyId,
                    create(entered.fields, assetId, UUID.fromString(keyed.key), draft, prefill),
                )
                val recorded = notice(result)
                current.update { it.copy(busy = false, errors = emptyMap(), recorded = recorded) }
                // onSaved always runs before onDone. With a notice, onDone waits for done().
                onSaved()
                // Without a notice to show, leave at once.
                if (recorded == null) onDone()
            } catch (failure: ApiFailure) {
                refused(failure)
            }
        }
    }

    /** Shares only a recording that came with an offer. */
    fun share() {
        val recorded = current.value.recorded
        if (recorded == null || recorded.offer == null) return

        onShare(
            AppScreen.Share(
                propertyId,
                ShareScope.Incident,
                recorded.incidentId,
            ),
        )
    }

    fun done() {
        if (current.value.recorded != null) onDone()
    }

    /** Server errors flow back per field; the message shows only when no known field took one. */
    private fun refused(e: ApiFailure) {
        val errors = e.fieldErrors()
        // If any error lands on a known field, the message is dropped. Otherwise the server's
        // detail is preferred over the generic text.
        val shown = errors.keys.any(KNOWN_FIELDS::contains)
        current.update {
            it.copy(
                errors = errors,
                message = if (shown) null else e.detail ?: e.shownText(),
                busy = false,
                parsing = false,
            )
        }
    }

    private fun load() {
        loaded.value = Load.Loading
        viewModelScope.launch {
            loaded.value = try {
                Load.Ready(client.incidentOptions(propertyId, assetId))
            } catch (failure: ApiFailure) {
                Load.Failed(failure.shownText())
            }
        }
    }
}
