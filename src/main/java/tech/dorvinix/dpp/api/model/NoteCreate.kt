package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for writing a note. Only `noteTitle` is required on the wire;
 * every other field defaults to `null` and is left out when encoding unless
 * the format is set to encode defaults.
 *
 * `clientEventId` is `Contextual`-serialised, so the UUID serializer comes
 * from the format's serializers module.
 */
@Serializable
data class NoteCreate(
    @SerialName("note_title") val noteTitle: String,
    @SerialName("note_body") val noteBody: String? = null,
    @SerialName("note_location") val noteLocation: String? = null,
    @SerialName("note_asset") val noteAsset: String? = null,
    @SerialName("note_photo") val notePhoto: String? = null,
    @SerialName("note_origin") val noteOrigin: String? = null,
    @SerialName("note_source_turn") val noteSourceTurn: Long? = null,
    @SerialName("client_event_id") @Contextual val clientEventId: UUID? = null,
)
