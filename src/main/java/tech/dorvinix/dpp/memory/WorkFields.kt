package tech.dorvinix.dpp.memory

// The /works form model.
data class WorkFields(
    val text: String = "",
    val kind: String = "",           // work kind, an option value
    val performed: String = "",
    val assetId: String = "",
    val contractor: String = "",
    val cost: String = "",
    val description: String = "",
)
