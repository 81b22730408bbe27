package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Outbound feedback request body.
 *
 * **`client_event_id` is `Contextual`**: an optional event id sent
 * along with the feedback.
 *
 * **`attachment_ids`**: optional list of attachment ids to include
 * with this feedback.
 */
@Serializable
data class FeedbackSend(
    val body: String,
    val screen: String? = null,
    @SerialName("client_event_id") @Contextual val clientEventId: UUID? = null,
    @SerialName("attachment_ids") val attachmentIds: List<@Contextual UUID>? = null,
)
