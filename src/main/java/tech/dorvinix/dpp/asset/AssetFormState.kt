package tech.dorvinix.dpp.asset

import tech.dorvinix.dpp.ui.kit.PhotoOption

/** Form draft with per-field errors, a notice, and the cover photo choices. */
data class AssetFormState(
    val fields: AssetFields = AssetFields(),
    val errors: Map<String, String> = emptyMap(),
    val recorded: Map<String, String> = emptyMap(),
    val notice: String? = null,
    val busy: Boolean = false,
    val picking: Boolean = false,
    /** A place the user is creating inline; null when there is none. */
    val draft: PlaceDraft? = null,
    val uploading: Boolean = false,
    /** Photos offered as the cover. */
    val photos: List<PhotoOption> = emptyList(),
    val recordedCover: PhotoOption? = null,
)
