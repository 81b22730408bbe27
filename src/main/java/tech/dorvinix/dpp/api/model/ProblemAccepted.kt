/*
 * Serializable holder for a problem's UUID, resolved through a contextual serializer.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class ProblemAccepted(
	@Contextual
	val id: UUID
)
