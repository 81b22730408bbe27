/*
 * Serializable manual-offer record: the UUID id needs a contextual serializer registered in the
 * serialization module, and title and source host decode to null when missing.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ManualOffer(
    @Contextual
    val id: UUID,
    val state: State,
    @SerialName("source_url")
    val sourceUrl: String,
    val title: String? = null,
    @SerialName("source_host")
    val sourceHost: String? = null,
) {
    @Serializable
    enum class State(val value: String) {
        @SerialName("offer")
        offer("offer"),

        @SerialName("download_failed")
        download_failed("download_failed"),
    }
}
