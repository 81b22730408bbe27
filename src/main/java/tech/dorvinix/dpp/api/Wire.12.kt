package tech.dorvinix.dpp.api

import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.MergeCandidate

object Wire {

    /**
     * Only id and rawKind are required when decoding; any other key may be absent and then takes
     * its default of null or false.
     */
    @Serializable
    data class Draft(
        val id: String,
        val rawKind: String,
        val title: String? = null,
        val thumbUrl: String? = null,
        val photoUrl: String? = null,
        val message: String? = null,
        val webUrl: String? = null,
        val documentId: String? = null,
        val fields: List<DraftField>? = null,
        val locationHint: String? = null,
        val locationHintQuoted: Boolean = false,
        val locationId: String? = null,
        val merge: MergeTarget? = null,
        val askCandidates: List<MergeCandidate>? = null,
        val document: DraftDocument? = null,
    )

    /**
     * Decoding fails if title or entries is missing; eyebrow, lead and note fall back to null.
     */
    @Serializable
    data class DigestScreen(
        val title: String,
        val entries: List<DigestEntry>,
        val eyebrow: String? = null,
        val lead: String? = null,
        val note: String? = null,
    )
}
