/*
 * Holds a share record for kotlinx.serialization, with its scope, state, expiry and content
 * blocks.
 */
package tech.dorvinix.dpp.api.model

import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The format's serializers module must supply serializers for UUID and OffsetDateTime, since both
 * are marked Contextual. Question may be absent on input because it defaults to null.
 */
@Serializable
public data class Share(
    @Contextual val id: UUID,
    val scope: Scope,
    val state: State,
    val title: String,
    val lead: String,
    @Contextual val until: OffsetDateTime,
    @SerialName("until_label") val untilLabel: String,
    val blocks: List<String>,
    @SerialName("ttl_days") val ttlDays: Int,
    val question: String? = null,
) {
    /**
     * Constants are encoded by their names, which here equal value.
     */
    @Serializable
    public enum class Scope(public val value: String) {
        incident("incident"),
        asset("asset"),
    }

    @Serializable
    public enum class State(public val value: String) {
        live("live"),
        revoked("revoked"),
        expired("expired"),
    }
}
