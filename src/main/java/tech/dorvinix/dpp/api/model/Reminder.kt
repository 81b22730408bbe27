/*
 * Defines a kotlinx-serialization reminder record that keeps its due and snooze times as strings,
 * uses snake_case JSON names for the interval and snooze fields, and has a fixed set of lowercase
 * states.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Reminder(
    val id: @Contextual UUID,
    val title: String,
    val state: State,
    val due: String,
    val meta: List<String>,
    val source: String,
    val basis: String? = null,
    @SerialName("interval_months") val intervalMonths: Int? = null,
    @SerialName("snoozed_until") val snoozedUntil: String? = null,
    val asset: AssetRef? = null,
) {
    @Serializable
    enum class State(val value: String) {
        @SerialName("overdue") overdue("overdue"),
        @SerialName("soon") soon("soon"),
        @SerialName("later") later("later"),
        @SerialName("hidden") hidden("hidden"),
        @SerialName("done") done("done");
    }
}
