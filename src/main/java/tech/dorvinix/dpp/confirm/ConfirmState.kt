package tech.dorvinix.dpp.confirm

import tech.dorvinix.dpp.asset.PlaceDraft

/**
 * Defaults describe an empty screen with no cards, picker shut and no place form.
 */
data class ConfirmState(
    val cards: List<DraftCard> = emptyList(),

    val capped: Boolean = false,

    val improveCount: Int = 0,

    val propertyTitle: String = "",

    /** Id of the draft the place picker was opened for (null = shut). */
    val picking: String? = null,

    /** The open place form (null = shut). */
    val place: PlaceDraft? = null,

    val reveal: String? = null,
)
