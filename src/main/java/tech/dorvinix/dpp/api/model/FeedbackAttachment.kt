package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Feedback attachment, identified by its id.
 */
@Serializable
data class FeedbackAttachment(
    @Contextual val id: UUID,
)
