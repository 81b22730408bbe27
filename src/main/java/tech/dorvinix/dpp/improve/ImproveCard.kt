/*
 * Pairs an ImproveItem with its chosen location id, optional error text and busy flag.
 */
package tech.dorvinix.dpp.improve

import tech.dorvinix.dpp.api.model.ImproveItem

data class ImproveCard(
    val item: ImproveItem,
    val locationId: String = "",
    val error: String? = null,
    val busy: Boolean = false,
) {
    val id: String get() = item.id.toString()
}
