/*
 * Immutable per-card state: one draft plus the user's edits, status flags and errors, with derived
 * getters.
 */
package tech.dorvinix.dpp.confirm

import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.MergeCandidate
import tech.dorvinix.dpp.api.model.Settled

data class DraftCard(
    val draft: Wire.Draft,
    val input: DraftInput,
    val target: Wire.MergeTarget? = null,
    val offered: Boolean = false,
    /** When set, the draft's ask candidates are hidden. */
    val askDropped: Boolean = false,
    val errors: Map<String, String> = emptyMap(),
    val notice: String? = null,
    val busy: Boolean = false,
    val settled: Settled? = null,
) {
    val id: String get() = draft.id
    /**
     * True when a target exists or offered is set; either alone suffices.
     */
    val mergeOffered: Boolean get() = target != null || offered
    /**
     * A null candidate list from the draft reads as empty.
     */
    val askCandidates: List<MergeCandidate>
        get() = if (askDropped) emptyList() else draft.askCandidates.orEmpty()
}
