package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payload for creating a document. The optional fields are left out of
 * the encoded output when they are null.
 */
@Serializable
data class DocumentCreate(
    @SerialName("media_id") @Contextual val mediaId: UUID,
    @SerialName("document_type") val documentType: String,
    @SerialName("document_title") val documentTitle: String,
    @SerialName("document_issued") val documentIssued: String? = null,
    @SerialName("document_valid") val documentValid: String? = null,
    @SerialName("document_link") val documentLink: String? = null,
    @SerialName("client_event_id") @Contextual val clientEventId: UUID? = null,
)
