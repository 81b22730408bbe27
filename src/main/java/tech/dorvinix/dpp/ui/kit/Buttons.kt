/*
 * Draws the kit's filled, outlined and text-link buttons from the shared Dpp colour, spacing,
 * radius and size tokens. The filled and outlined buttons compute one active flag from enabled and
 * busy. That flag drives the Material enabled state, the shared modifier chain and the border, and
 * both buttons share a label that puts a spinner before the text while busy. The link button is a
 * clickable box with a minimum touch size, not a Material button.
 */
package tech.dorvinix.dpp.ui.kit

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight

/**
 * Inactive buttons get both the disabled colours and this fade, so they look dimmer than the
 * disabled colours alone.
 */
private const val DISABLED_ALPHA = 0.68f
private val ButtonPadding = PaddingValues(horizontal = DppSpace.s5, vertical = DppSpace.s2)

@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
    wide: Boolean = true,
) {
    val colors = Dpp.colors
    // A busy button is treated as disabled so its click cannot fire again while work runs; for
    // example enabled = true and busy = true gives active = false, a disabled button, and a
    // spinner in the label.
    val active = enabled && !busy
    Button(
        onClick = onClick,
        modifier = modifier.kitButton(active, wide),
        enabled = active,
        shape = RoundedCornerShape(DppRadius.md),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.brand,
            contentColor = colors.textOnBrand,
            disabledContainerColor = colors.bgSubtle,
            disabledContentColor = colors.textSecondary,
        ),
        contentPadding = ButtonPadding,
    ) {
        ButtonLabel(text = text, busy = busy)
    }
}

@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
    wide: Boolean = true,
) {
    val colors = Dpp.colors
    val active = enabled && !busy
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.kitButton(active, wide),
        enabled = active,
        shape = RoundedCornerShape(DppRadius.md),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.Transparent,
            contentColor = colors.brand,
            disabledContainerColor = colors.bgSubtle,
            disabledContentColor = colors.textSecondary,
        ),
        border = BorderStroke(DppSize.hairline, if (active) colors.brand else colors.bgSubtle),
        contentPadding = ButtonPadding,
    ) {
        ButtonLabel(text = text, busy = busy)
    }
}

/**
 * The caller's modifier comes first, then full width only when wide, then the minimum height, with
 * the alpha last.
 */
private fun Modifier.kitButton(active: Boolean, wide: Boolean): Modifier = this
    .then(if (wide) Modifier.fillMaxWidth() else Modifier)
    .heightIn(min = DppSize.button)
    .alpha(if (active) 1f else DISABLED_ALPHA)

@Composable
fun LinkButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = Dpp.colors.brand,
) {
    // The minimum size keeps the touch target at least DppSize.touch in both directions, even for
    // short text. CenterStart keeps the text flush left inside that area.
    Box(
        modifier = modifier
            .sizeIn(minWidth = DppSize.touch, minHeight = DppSize.touch)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else DISABLED_ALPHA),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = text,
            color = color,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

@Composable
private fun ButtonLabel(text: String, busy: Boolean) {
    // spacedBy only puts a gap between the children, so without the spinner the text gets no extra
    // spacing.
    Row(
        horizontalArrangement = Arrangement.spacedBy(DppSpace.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(DppSize.spinner),
                color = LocalContentColor.current,
                strokeWidth = DppSize.spinnerStroke,
            )
        }
        Text(
            text = text,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
