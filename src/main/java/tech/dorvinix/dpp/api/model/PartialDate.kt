/*
 * Holds a timestamp with the precision that applies to it; serializing it needs a contextual
 * OffsetDateTime serializer registered.
 */
package tech.dorvinix.dpp.api.model

import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class PartialDate(
    @Contextual
    val value: OffsetDateTime,
    val precision: Precision,
) {
    @Serializable
    enum class Precision(val value: String) {
        day("day"),
        month("month"),
        year("year"),
    }
}
