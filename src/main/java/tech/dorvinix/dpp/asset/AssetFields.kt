package tech.dorvinix.dpp.asset

/** The asset form's field values. */
data class AssetFields(
    val kind: String = "",
    val title: String = "",
    val manufacturer: String = "",
    val model: String = "",
    val serial: String = "",
    val installed: String = "",
    val warrantyUntil: String = "",
    val locationId: String = "",
    val tags: Set<String> = emptySet(),
    val newTag: String = "",
    val cover: String = "",
)
