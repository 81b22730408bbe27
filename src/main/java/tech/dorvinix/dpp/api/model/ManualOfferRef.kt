/*
 * Wraps one offer UUID under the JSON key offer_id, and the UUID needs a contextual serializer
 * registered to encode or decode.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ManualOfferRef(
    @Contextual
    @SerialName("offer_id")
    val offerId: UUID,
)
