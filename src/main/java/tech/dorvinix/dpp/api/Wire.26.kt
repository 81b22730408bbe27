package tech.dorvinix.dpp.api

import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.AskHelp
import tech.dorvinix.dpp.api.model.ProblemCandidate
import tech.dorvinix.dpp.api.model.ProblemRecord

object Wire {

    /** One piece of problem material. */
    @Serializable
    data class ProblemMaterial(
        /** Wire value of the material kind; parsed by [kind]. */
        @SerialName("kind") val rawKind: String,
        @SerialName("created_at") @Contextual val createdAt: OffsetDateTime,
        /** Set for text material. */
        val text: String? = null,
        @SerialName("media_id") val mediaId: String? = null,
        @SerialName("thumb_url") val thumbUrl: String? = null,
    ) {
        /**
         * This getter has no backing field, so it is re-parsed on every read and never serialized;
         * only rawKind goes over the wire.
         */
        val kind: MaterialKind get() = MaterialKind.parse(rawKind)
    }

    /** What an Ask comes back with. Only [rawOutcome], [answered] and [sources] are required. */
    @Serializable
    data class ProblemSummary(
        val rawOutcome: String,
        val answered: Boolean,
        val sources: List<AskSource>,
        val text: String? = null,
        val known: List<String>? = null,
        val source: List<String>? = null,
        val unclear: List<String>? = null,
        val hypothesis: String? = null,
        val nextStep: String? = null,
        val question: String? = null,
        val hazard: AskWarning? = null,
        val record: ProblemRecord? = null,
        val help: AskHelp? = null,
        val candidates: List<ProblemCandidate>? = null,
    )
}
