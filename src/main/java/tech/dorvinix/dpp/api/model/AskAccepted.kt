package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Reply to starting, continuing or retrying an ask: the thread's id, polled with askThread.
 */
@Serializable
data class AskAccepted(
    @Contextual val id: UUID,
)
