/*
 * Serializable payload whose fields all default to null, so absent JSON keys decode to null.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The UUID fields map to snake_case keys and need a contextual UUID serializer at runtime.
 */
@Serializable
data class ProblemAdd(
	val text: String? = null,
	@SerialName("media_id")
	@Contextual
	val mediaId: UUID? = null,
	@SerialName("asset_id")
	@Contextual
	val assetId: UUID? = null,
	@SerialName("location_id")
	@Contextual
	val locationId: UUID? = null,
	val unpin: Boolean? = null
)
