package tech.dorvinix.dpp.memory

import java.util.UUID

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.IncidentPrefill
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.IncidentCreate
import tech.dorvinix.dpp.api.model.IncidentParse
import tech.dorvinix.dpp.api.model.IncidentValues
import tech.dorvinix.dpp.asset.pickerItem
import tech.dorvinix.dpp.ui.kit.PickerItem

/** `null` when there is nothing to surface after recording. */
internal fun Wire.IncidentRecorded.notice(): IncidentRecordedNotice? {
    val offer = shareOffer
    // A share offer wins over any notice, and the notice is then dropped.
    if (offer != null) return IncidentRecordedNotice(id = incident.id, text = offer.text, button = offer.label)
    // A null or blank notice counts as nothing to surface, which gives null.
    val msg = notice?.takeIf { it.isNotBlank() }
    return msg?.let { IncidentRecordedNotice(id = incident.id, text = it) }
}

/**
 * Loads the text setting and the selectable places and assets concurrently. A pre-set [assetId]
 * forces the incident onto that asset, so no places or assets are offered then.
 */
internal suspend fun DppClient.incidentOptions(propertyId: String?, assetId: String?): IncidentOptions = coroutineScope {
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
        text = text,
        title = title,
        occurred = occurred,
        locationId = locationId,
        assetId = assetId ?: this.assetId,
        description = description,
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
    draft: IncidentValues,
    prefill: IncidentPrefill?,
): IncidentCreate =
    IncidentCreate(
        title = title,
        occurred = occurred,
        locationId = locationId?.takeIf { it.isNotBlank() },
        assetId = (assetId ?: this.assetId)?.takeIf { it.isNotBlank() },
        description = description?.takeIf { it.isNotBlank() },
        clientEventId = clientEventId,
        draft = draft,
        threadId = prefill?.threadId?.let(UUID::fromString),
    )

/** Field names the incident form knows. */
internal val KNOWN_FIELDS = setOf(
    "incident_text",
    "incident_title",
    "incident_occurred",
    "incident_location",
    "incident_asset",
    "incident_description",
)
