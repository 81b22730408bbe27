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
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.IncidentCreate
import tech.dorvinix.dpp.api.model.IncidentParse
import tech.dorvinix.dpp.asset.pickerItem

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
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {

    private var createKey: Keyed<IncidentFields>? = null
    // Null until a parse succeeds. A later successful parse replaces it, and it goes with every
    // submit.
    private var draft: IncidentValues? = null

    private val loaded = MutableStateFlow<Load<IncidentOptions>>(Load.Loading)

    /** Picker options for the form. */
    val options: StateFlow<Load<IncidentOptions>> = loaded.asStateFlow()

    private val current = MutableStateFlow(IncidentFormState(prefill.fields()))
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
            IncidentPicker.Place -> fields.copy(locationId = item.id)
        }
        it.copy(fields = selected, picking = null)
    }

    /** Proposes values from the free text. */
    fun parse() {
        val entered = current.value
        val options = (loaded.value as? Load.Ready)?.value
        // While options are loading or failed, options is null and parsing does nothing.
        if (entered.busy || options?.textEnabled != true) return

        current.update { it.copy(parsing = true, notice = null) }
        viewModelScope.launch {
            try {
                val result = client.parseIncident(propertyId, entered.fields.parse(assetId))
                draft = if (assetId != null) result.draft.offCard() else result.draft
                current.update {
                    it.copy(
                        fields = (if (assetId != null) result.values.offCard() else result.values).fields(it.fields),
                        hints = result.fields.associateBy { f -> f.key },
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

        current.update { it.copy(saving = true, notice = null) }
        viewModelScope.launch {
            // The key is taken over the fields without their text.
            val fields = entered.fields.copy(text = "")
            // The previous key is passed back in and the result stored, so keyFor sees every
            // earlier submission from this form.
            val keyed = createKey.keyFor(fields, newId).also { createKey = it }
            try {
                val result = client.createIncident(
                    propertyId,
                    entered.fields.create(assetId, UUID.fromString(keyed.key), draft, prefill),
                )
                val recorded = result.notice()
                current.update { it.copy(saving = false, errors = emptyMap(), recorded = recorded) }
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
        val errors = fieldErrors(e)
        // If any error lands on a known field, the message is dropped. Otherwise the server's
        // detail is preferred over the generic text.
        val onKnownField = errors.keys.any(KNOWN_FIELDS::contains)
        current.update {
            it.copy(
                errors = errors,
                notice = if (onKnownField) null else e.detail ?: e.shownText(),
                saving = false,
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

/** `null` when there is nothing to surface after recording. */
internal fun Wire.IncidentRecorded.notice(): IncidentRecordedNotice? {
    val offer = shareOffer
    // A share offer wins over any notice, and the notice is then dropped.
    if (offer != null) return IncidentRecordedNotice(incidentId = incident.id, text = offer.text, offer = offer.label)
    // A null or blank notice counts as nothing to surface, which gives null.
    val msg = notice?.takeIf { it.isNotBlank() }
    return msg?.let { IncidentRecordedNotice(incidentId = incident.id, text = it) }
}

/**
 * Loads the text setting and the selectable places and assets concurrently. A pre-set [assetId]
 * forces the incident onto that asset, so no places or assets are offered then.
 */
internal suspend fun DppClient.incidentOptions(propertyId: String, assetId: String?): IncidentOptions = coroutineScope {
    // The three requests run concurrently. If any fails, coroutineScope cancels the others and
    // rethrows, so partial options are never returned.
    val config = async { incidents(propertyId = propertyId, assetId = assetId) }
    // With a pre-set asset, neither list is fetched, so both pickers come back empty.
    val places = async { if (assetId == null) locations(propertyId = propertyId).items else emptyList() }
    val assets = async { if (assetId == null) assets(propertyId = propertyId).items else emptyList() }
    // Only textEnabled is taken from the incidents config response.
    IncidentOptions(
        textEnabled = config.await().textEnabled,
        places = places.await().map { it.pickerItem() },
        assets = assets.await().map { PickerItem(it.id.toString(), it.title) },
    )
}

/** Pre-fills title, place, asset and description from the prefill; text and occurrence stay empty. */
internal fun IncidentPrefill?.fields(): IncidentFields =
    if (this == null) {
        // Without a prefill, every field keeps its default.
        IncidentFields()
    } else {
        // Text and occurrence are not carried over and keep their defaults.
        IncidentFields(
            title = title,
            locationId = locationId,
            assetId = assetId,
            description = description,
        )
    }

/** A pre-set asset is forced over whatever was chosen, because the incident is created on that asset. */
internal fun IncidentFields.parse(assetId: String?): IncidentParse =
    IncidentParse(
        incidentText = text,
        incidentTitle = title,
        incidentOccurred = occurred,
        incidentLocation = locationId,
        incidentAsset = assetId ?: this.assetId,
        incidentDescription = description,
    )

/** Clears the place and the asset from the values. */
internal fun IncidentValues.offCard(): IncidentValues =
    this.copy(
        incidentLocation = "",
        incidentAsset = "",
    )

/** Carries the parsed values into the form, keeping the text that was typed. */
internal fun IncidentValues.fields(was: IncidentFields): IncidentFields =
    IncidentFields(
        text = was.text,
        title = incidentTitle,
        occurred = incidentOccurred,
        locationId = incidentLocation,
        assetId = incidentAsset,
        description = incidentDescription,
    )

/**
 * Builds the create request; blank place, asset and description are sent as absent, and a
 * pre-set [assetId] wins over the chosen one.
 */
internal fun IncidentFields.create(
    assetId: String?,
    clientEventId: UUID,
    draft: IncidentValues?,
    prefill: IncidentPrefill?,
): IncidentCreate =
    IncidentCreate(
        incidentTitle = title,
        incidentOccurred = occurred,
        incidentLocation = locationId.takeIf { it.isNotBlank() },
        incidentAsset = (assetId ?: this.assetId).takeIf { it.isNotBlank() },
        incidentDescription = description.takeIf { it.isNotBlank() },
        clientEventId = clientEventId,
        draft = draft,
        threadId = prefill?.threadId?.let(UUID::fromString),
    )

/** Field names the incident form knows. */
private val KNOWN_FIELDS = setOf(
    "incident_text",
    "incident_title",
    "incident_occurred",
    "incident_location",
    "incident_asset",
    "incident_description",
)
