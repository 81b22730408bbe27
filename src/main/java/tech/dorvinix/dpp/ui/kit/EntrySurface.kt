package tech.dorvinix.dpp.ui.kit

import androidx.compose.ui.graphics.Color

/**
 * An [EntryBox]'s surface: its background, border and content colours.
 */
data class EntrySurface(
    val background: Color,
    val border: Color,
    val content: Color,
)
