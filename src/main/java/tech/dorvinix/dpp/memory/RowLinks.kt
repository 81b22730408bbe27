package tech.dorvinix.dpp.memory

import tech.dorvinix.dpp.AppScreen

/** Cross-screen links a record's rows use. */
internal class RowLinks(
    val showAsset: Boolean,
    val asset: (String) -> Unit,
    val place: (String) -> Unit,
    val open: (AppScreen) -> Unit,
)
