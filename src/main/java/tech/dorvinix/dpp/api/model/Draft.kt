/*
 * Describes a draft exchanged as JSON through kotlinx.serialization, mapping snake_case wire names
 * onto camelCase properties.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class Draft(
    val id: @Contextual UUID,
    val kind: Kind,
    val title: String? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    @SerialName("photo_url") val photoUrl: String? = null,
    val message: String? = null,
    @SerialName("web_url") val webUrl: String? = null,
    @SerialName("document_id") val documentId: @Contextual UUID? = null,
    val fields: List<DraftField>? = null,
    @SerialName("location_hint") val locationHint: String? = null,
    @SerialName("location_hint_quoted") val locationHintQuoted: Boolean? = null,
    @SerialName("location_id") val locationId: @Contextual UUID? = null,
    val merge: MergeTarget? = null,
    @SerialName("ask_candidates") val askCandidates: List<MergeCandidate>? = null,
    val document: DraftDocument? = null,
) {
    @Serializable
    public enum class Kind(public val value: String) {
        @SerialName("nameplate") nameplate("nameplate"),
        @SerialName("document") document("document"),
        @SerialName("schedule") schedule("schedule"),
        @SerialName("failed") failed("failed"),
    }
}
