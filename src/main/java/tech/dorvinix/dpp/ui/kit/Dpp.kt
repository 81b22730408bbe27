/*
 * Reads the current DppColors from LocalDppColors; usable only in composable code.
 */
package tech.dorvinix.dpp.ui.kit

import androidx.compose.runtime.Composable

/** DppColors accessor. */
object Dpp {
    val colors: DppColors
        @Composable get() = LocalDppColors.current
}
