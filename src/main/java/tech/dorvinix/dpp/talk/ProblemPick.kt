/*
 * Pairs a title with an optional candidate, so a pick can carry a title alone.
 */
package tech.dorvinix.dpp.talk

import tech.dorvinix.dpp.api.model.ProblemCandidate

data class ProblemPick(val title: String, val candidate: ProblemCandidate? = null)
