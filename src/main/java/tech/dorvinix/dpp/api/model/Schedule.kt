/*
 * Models one schedule exchanged as JSON through kotlinx.serialization, mapping snake_case wire
 * names to Kotlin properties and holding a nested state enum.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Schedule(
    @SerialName("document_id") @Contextual val documentId: UUID,
    val heading: String,
    val state: State,
    val lead: String,
    val extract: Boolean,
    @SerialName("link_needed") val linkNeeded: Boolean,
    val rows: List<ScheduleRow>,
    val defaults: List<String>,
    val today: String,
    @SerialName("interval_options") val intervalOptions: List<Option>,
    val models: List<String>? = null,
    @SerialName("retry_after_ms") val retryAfterMs: Long? = null,
    @SerialName("asset_id") @Contextual val assetId: UUID? = null,
) {
    /**
     * Each constant is read and written by its SerialName, and value holds the same string for use
     * outside serialization.
     */
    @Serializable
    enum class State(val value: String) {
        @SerialName("absent") absent("absent"),
        @SerialName("running") running("running"),
        @SerialName("ready") ready("ready"),
        @SerialName("empty") empty("empty"),
        @SerialName("applied") applied("applied"),
        @SerialName("dismissed") dismissed("dismissed"),
        @SerialName("failed") failed("failed"),
        @SerialName("stalled") stalled("stalled"),
    }
}
