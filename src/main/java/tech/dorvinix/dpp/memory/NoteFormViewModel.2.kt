package tech.dorvinix.dpp.memory

import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.api.model.NoteCreate
import tech.dorvinix.dpp.asset.pickerItem
import tech.dorvinix.dpp.ui.kit.PickerItem

/** Field keys the note form understands. */
internal val KNOWN_FIELDS = setOf("note_title", "note_body", "note_location", "note_asset", "note_photo")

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
    origin: String,
    sourceTurn: Long?,
) = NoteCreate(
    title = title,
    body = body.takeUnless { it.isBlank() },
    locationId = locationId.takeUnless { it.isBlank() },
    assetId = (assetId ?: this.assetId).takeUnless { it.isBlank() },
    photoId = photoId.takeUnless { it.isBlank() },
    origin = origin,
    sourceTurn = sourceTurn,
    clientEventId = clientEventId,
)
