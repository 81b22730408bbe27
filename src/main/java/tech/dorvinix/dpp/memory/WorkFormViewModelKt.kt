package tech.dorvinix.dpp.memory

import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.api.model.Option
import tech.dorvinix.dpp.api.model.WorkCreate
import tech.dorvinix.dpp.api.model.WorkParse
import tech.dorvinix.dpp.api.model.WorkValues
import tech.dorvinix.dpp.ui.kit.PickerItem

// Field names the work form knows about.
internal val WORK_FIELDS = setOf(
    "work_text", "work_kind", "performed",
    "work_asset", "contractor", "cost",
    "description", "reminder_id",
)

// The option lists and the attach-to choices are independent fetches — run them
// together.
internal suspend fun DppClient.workOptions(
    propertyId: String,
    assetId: String?,
): WorkOptions = coroutineScope {
    val works = async { this@workOptions.works(propertyId, assetId) }
    // Attach-to choices are fetched only when no asset is fixed; otherwise the list stays empty.
    val assets = async {
        if (assetId == null) this@workOptions.assets(propertyId).items else emptyList()
    }
    // Awaiting works first still lets the assets fetch run alongside it. If either fetch fails,
    // coroutineScope cancels the other.
    val works0 = works.await()
    WorkOptions(
        kinds = works0.kindOptions.map { it.picker() },
        textEnabled = works0.textEnabled,
        assets = assets.await().map { PickerItem(id = it.id.toString(), title = it.title) },
    )
}

private fun Option.picker() = PickerItem(id = value, title = label)

/**
 * A fixed assetId takes precedence over the one in the form.
 */
internal fun WorkFields.parse(assetId: String?): WorkParse =
    WorkParse(
        workText = text,
        workKind = kind,
        performed = performed,
        workAsset = assetId ?: this.assetId,
        contractor = contractor,
        cost = cost,
        description = description,
    )

// Copies the parsed values into the form, keeping the typed text.
internal fun WorkValues.fields(was: WorkFields): WorkFields =
    WorkFields(
        text = was.text,
        kind = workKind,
        performed = performed,
        assetId = workAsset,
        contractor = contractor,
        cost = cost,
        description = description,
    )

/**
 * Blank optional fields are sent as null, while kind and performed are sent as typed. A reminderId
 * that is not a UUID makes UUID.fromString throw.
 */
internal fun WorkFields.create(
    assetId: String?,
    clientEventId: UUID,
    draft: WorkValues?,
    reminderId: String?,
): WorkCreate =
    WorkCreate(
        workKind = kind,
        performed = performed,
        workAsset = (assetId ?: this.assetId).ifBlank { null },
        contractor = contractor.ifBlank { null },
        cost = cost.ifBlank { null },
        description = description.ifBlank { null },
        reminderId = reminderId?.let(UUID::fromString),
        clientEventId = clientEventId,
        draft = draft,
    )
