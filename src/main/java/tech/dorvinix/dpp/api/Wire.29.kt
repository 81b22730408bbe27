package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.AssetRef

/**
 * Properties with null defaults may be missing from the payload and still decode.
 */
object Wire {
    /**
     * Keeping state as a String lets any value decode; the state getter has no backing field, so
     * it reparses on each access and is never serialized.
     */
    @Serializable
    data class Reminder(
        val id: String,
        val title: String,
        // Raw wire value of "state"; see [state] for the parsed form.
        @SerialName("state") val rawState: String,
        val due: String,
        val meta: List<String>,
        val source: String,
        val basis: String? = null,
        @SerialName("interval_months") val intervalMonths: Int? = null,
        @SerialName("snoozed_until") val snoozedUntil: String? = null,
        val asset: AssetRef? = null,
    ) {
        // Parsed view of rawState.
        val state: ReminderState get() = ReminderState.parse(rawState)
    }
}
