package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.MergeCandidate

object Wire {
    /**
     * Only id and kind are required; any other absent key decodes to null, or false for
     * locationHintQuoted.
     */
    @Serializable
    data class Draft(
        val id: String,
        // Kind as sent on the wire; parsed into DraftKind by [kind].
        @SerialName("kind") val rawKind: String,
        val title: String? = null,
        @SerialName("thumb_url") val thumbUrl: String? = null,
        @SerialName("photo_url") val photoUrl: String? = null,
        val message: String? = null,
        @SerialName("web_url") val webUrl: String? = null,
        @SerialName("document_id") val documentId: String? = null,
        val fields: List<DraftField>? = null,
        @SerialName("location_hint") val locationHint: String? = null,
        @SerialName("location_hint_quoted") val locationHintQuoted: Boolean = false,
        @SerialName("location_id") val locationId: String? = null,
        val merge: MergeTarget? = null,
        @SerialName("ask_candidates") val askCandidates: List<MergeCandidate>? = null,
        val document: DraftDocument? = null,
    ) {
        /**
         * Re-parsed from rawKind on every read, not cached. Keeping the wire value as a String
         * means decoding never rejects a draft over its kind.
         */
        val kind: DraftKind get() = DraftKind.parse(rawKind)
    }

}
