package tech.dorvinix.dpp.api

import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.Option
import tech.dorvinix.dpp.api.model.ScheduleRow

object Wire {

    @Serializable
    data class Restored(val source: Asset, val target: Asset)

    /**
     * The last three fields default to null, so input that omits them still decodes.
     */
    @Serializable
    data class Schedule(
        val documentId: String,
        val heading: String,
        val rawState: String,
        val lead: String,
        val extract: Boolean,
        val linkNeeded: Boolean,
        val rows: List<ScheduleRow>,
        val defaults: List<String>,
        val today: String,
        val intervalOptions: List<Option>,
        val retryAfterMs: Long? = null,
        val assetId: String? = null,
        val models: List<String>? = null,
    ) {
        // Parsed on each access from rawState; not serialized.
        val state: ScheduleState get() = ScheduleState.parse(rawState)

        /**
         * An empty companion still allows extension members to be called as Schedule.name().
         */
        companion object
    }
}
