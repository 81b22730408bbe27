package tech.dorvinix.dpp.asset

/**
 * Navigation callbacks for the sections of a single asset.
 */
class AssetHistory(
    val onWorks: () -> Unit,
    val onIncidents: () -> Unit,
    val onNotes: () -> Unit,
    val onDocuments: () -> Unit,
    val onReminders: () -> Unit,
    val onShare: () -> Unit,
    /** Upload a manual for this asset. */
    val onUploadManual: () -> Unit,
)
