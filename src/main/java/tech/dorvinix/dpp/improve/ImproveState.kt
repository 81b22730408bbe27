/*
 * Holds the improve cards plus whether locations exist, an optional picking value and notice text.
 */
package tech.dorvinix.dpp.improve

data class ImproveState(
    val cards: List<ImproveCard> = emptyList(),
    val hasLocations: Boolean = true,
    val picking: String? = null,
    val notice: String? = null,
)
