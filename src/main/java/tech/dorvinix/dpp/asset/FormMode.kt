package tech.dorvinix.dpp.asset

/** Which form the view shows: a new asset, or the edit form for an existing one. */
sealed interface FormMode {
    /** A new asset. */
    data object New : FormMode

    /** Editing the asset [assetId]. */
    data class Edit(val assetId: String) : FormMode
}
