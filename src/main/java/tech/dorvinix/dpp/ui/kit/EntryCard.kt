package tech.dorvinix.dpp.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign

/**
 * This is 12% opacity of the content color, so the tile reads as a faint wash of the card's text
 * color.
 */
private const val ICON_TILE_ALPHA = 0.12f

/**
 * Maps a [EntryTone] to the token-derived [EntrySurface]. A pure function over [colors],
 * so no hex literal owns a surface color here.
 */
fun entrySurface(tone: EntryTone, colors: DppColors): EntrySurface = when (tone) {
    // Plain card: subtle fill + standard border.
    EntryTone.Plain -> EntrySurface(
        background = colors.bgSubtle,
        border = colors.border,
        content = colors.textPrimary,
    )
    // Attention card: soft warning fill + standard border.
    EntryTone.Attention -> EntrySurface(
        background = colors.bgWarning,
        border = colors.border,
        content = colors.textPrimary,
    )
}

/**
 * Brand-filled surface for a locally emphasised (active) card. Not a global primary surface.
 */
fun primarySurface(colors: DppColors): EntrySurface = EntrySurface(
    background = colors.brand,
    border = colors.brand,
    content = colors.textOnBrand,
)

/**
 * An outlined, clickable card for selection entries and action cards. Tokens only —
 * never a hex literal.
 *
 * @param title the entry label (e.g. "Landscape")
 * @param onClick invoked when the card is tapped
 * @param modifier allows weight/width from the caller (e.g. equal-width card rows)
 * @param meta secondary detail line (hidden when empty)
 * @param tone semantic surface: [EntryTone.Plain] or [EntryTone.Attention]
 *             (warning card); active/brand selection uses a local override on [EntrySurface]
 * @param icon optional leading icon tile
 * @param compact vertical icon-over-centered-text tile for narrow action rows
 */
@Composable
fun EntryCard(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    meta: String = "",
    tone: EntryTone = EntryTone.Plain,
    icon: ImageVector? = null,
    compact: Boolean = false,
) {
    // The tone is resolved against the current Dpp.colors on each composition, so a palette change
    // restyles the card.
    val surface = entrySurface(tone, Dpp.colors)
    EntryBox(
        title = title,
        meta = meta,
        surface = surface,
        onClick = onClick,
        modifier = modifier,
        icon = icon,
        compact = compact,
    )
}

/**
 * Primitive card row. Carries both the icon tile + meta line of [EntryCard] and an
 * arbitrary [EntrySurface] override — without widening [EntryCard]'s tone API.
 *
 * The card fills the width the caller's [modifier] allows and has a minimum height of
 * [DppSize.entry] ([DppSize.entryCompact] when compact). Text is never ellipsized.
 * Tokens only.
 */
@Composable
fun EntryBox(
    title: String,
    meta: String,
    surface: EntrySurface,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    compact: Boolean = false,
) {
    // The same shape is used for clip and border, so the outline follows the clipped corners
    // exactly.
    val shape = RoundedCornerShape(DppRadius.md)
    // Order matters. The caller's modifier comes first, so its weight or width bounds what
    // fillMaxWidth fills. Clip comes before background and clickable, so the fill and the ripple
    // stay inside the rounded corners. Clickable comes before padding, so the whole card, padding
    // included, is the tap target.
    val base = modifier
        .fillMaxWidth()
        .heightIn(min = if (compact) DppSize.entryCompact else DppSize.entry)
        .clip(shape)
        .background(surface.background)
        .border(DppSize.hairline, surface.border, shape)
        .clickable(role = Role.Button, onClick = onClick)
    // Compact stacks the icon over centered text for narrow cells. Otherwise the icon sits in a
    // tinted tile to the left of the text.
    if (compact) {
        Column(
            base.padding(DppSpace.s2),
            verticalArrangement = Arrangement.spacedBy(DppSpace.s1, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (icon != null) {
                // The icon is decorative. The title text names the card for accessibility.
                Icon(icon, contentDescription = null, Modifier.size(DppSize.iconInline), tint = surface.content)
            }
            EntryText(title, meta, surface.content, compact = true)
        }
    } else {
        Row(
            base.padding(horizontal = DppSpace.s4, vertical = DppSpace.s3),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DppSpace.s3),
        ) {
            if (icon != null) {
                IconTile(icon, surface.content)
            }
            // This groups title and meta into one stacked block with an s1 gap, beside the icon
            // tile. The compact Column already gives this spacing itself.
            Column(verticalArrangement = Arrangement.spacedBy(DppSpace.s1)) {
                EntryText(title, meta, surface.content)
            }
        }
    }
}

@Composable
private fun IconTile(icon: ImageVector, content: Color) {
    Box(
        Modifier
            .size(DppSize.iconTile)
            .clip(RoundedCornerShape(DppRadius.sm))
            // Translucent wash of the content color, so the tile follows the palette
            // on any card surface. Not a palette value.
            .background(content.copy(alpha = ICON_TILE_ALPHA)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, Modifier.size(DppSize.icon), tint = content)
    }
}

@Composable
private fun EntryText(title: String, meta: String, content: Color, compact: Boolean = false) {
    val typo = MaterialTheme.typography
    if (compact) {
        // Wrap + hyphenate inside the placed cell width — never ellipsize.
        Text(
            title,
            color = content,
            style = typo.labelLarge.copy(lineBreak = LineBreak.Paragraph, hyphens = Hyphens.Auto),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    } else {
        // No maxLines or overflow is set, so long titles wrap rather than being cut off.
        Text(title, color = content, style = typo.bodyLarge, fontWeight = FontWeight.SemiBold)
    }
    // An empty meta adds no Text at all, so spacedBy leaves no extra gap below the title.
    if (meta.isNotEmpty()) {
        Text(meta, color = content, style = typo.bodySmall)
    }
}
