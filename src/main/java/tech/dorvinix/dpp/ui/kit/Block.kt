/*
 * Picks a background and content colour pair for a tone from the current palette, then draws a
 * full-width rounded panel with a hairline border that lays its children out in a padded, evenly
 * spaced column. Block reads the palette from Dpp.colors and passes it to blockSurface.
 */
package tech.dorvinix.dpp.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

/** Maps a [BlockTone] onto the palette's background and content colours. */
fun blockSurface(tone: BlockTone, colors: DppColors): BlockSurface = when (tone) {
    BlockTone.Subtle -> BlockSurface(colors.bgSubtle, colors.textPrimary)
    BlockTone.Success -> BlockSurface(colors.bgSuccess, colors.textPrimary)
    BlockTone.Warning -> BlockSurface(colors.bgWarning, colors.textPrimary)
    // Danger is the only tone that changes the content colour; the other three keep textPrimary
    // and differ only in background.
    BlockTone.Danger -> BlockSurface(colors.bgDanger, colors.textDanger)
}

/**
 * A rounded, bordered panel whose background and content colour follow [tone].
 */
@Composable
fun Block(
    tone: BlockTone,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Dpp.colors
    val surface = blockSurface(tone, colors)
    val shape = RoundedCornerShape(DppRadius.md)
    // Text and icons in the content take this colour by default, so children need not set it
    // themselves.
    CompositionLocalProvider(LocalContentColor provides surface.content) {
        // Modifiers apply in order: the caller's first, clip before background so the fill stays
        // inside the rounded corners, and padding last so content sits inside the border.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .clip(shape)
                .background(surface.background)
                .border(DppSize.hairline, colors.border, shape)
                .padding(horizontal = DppSpace.s4, vertical = DppSpace.s3),
            verticalArrangement = Arrangement.spacedBy(DppSpace.s2),
            content = content,
        )
    }
}
