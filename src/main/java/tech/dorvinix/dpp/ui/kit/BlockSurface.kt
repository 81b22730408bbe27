package tech.dorvinix.dpp.ui.kit

import androidx.compose.ui.graphics.Color

/**
 * A [Block]'s surface: its background and content colours.
 */
data class BlockSurface(
    val background: Color,
    val content: Color,
)
