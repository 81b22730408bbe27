/*
 * Renders a tappable list card: a rounded, tinted, clickable row with an optional square thumbnail
 * beside a column of text. The column stacks an optional eyebrow, the title, a meta line and
 * optional actions. metaLine turns MetaPart items into one annotated string, and parts that have a
 * click handler become clickable link spans. thumbSide sizes the thumbnail at layout time from the
 * width the row offers it.
 */
package tech.dorvinix.dpp.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Constraints

/** Filled card: tinted container, no outline, rounded. Thumb leads, content follows, optional actions. */
@Composable
fun ListCard(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    eyebrow: String = "",
    meta: List<MetaPart> = emptyList(),
    thumb: (@Composable () -> Unit)? = null,
    actions: @Composable (() -> Unit)? = null,
) {
    val c = Dpp.colors
    val t = MaterialTheme.typography
    // Clip comes before background so the tint follows the rounded corners. Clickable comes before
    // padding so the padded area is also part of the tap target.
    Row(
        modifier = modifier.fillMaxWidth()
            .clip(RoundedCornerShape(DppRadius.md))
            .background(c.bgSubtle)
            .clickable(onClick = onClick, role = Role.Button)
            .padding(DppSpace.s2),
        horizontalArrangement = Arrangement.spacedBy(DppSpace.s4),
        verticalAlignment = Alignment.Top,
    ) {
        // With no thumb, nothing is emitted and spacedBy adds no gap, so the column starts at the
        // padding edge.
        if (thumb != null) {
            // A square of side min(quarter of the available width, DppSize.thumbLg).
            Box(
                modifier = Modifier.thumbSide().clip(RoundedCornerShape(DppRadius.sm)),
                contentAlignment = Alignment.TopStart,
            ) { thumb() }
        }
        // weight(1f) gives the column all width left after the thumbnail and spacing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(DppSpace.s1),
            horizontalAlignment = Alignment.Start,
        ) {
            if (eyebrow.isNotEmpty()) Eyebrow(eyebrow)
            Text(title, style = t.titleLarge, color = c.textPrimary)
            val line = metaLine(meta, TextLinkStyles(SpanStyle(color = c.brand, textDecoration = TextDecoration.Underline)))
            // If meta is empty or every part is blank, no Text is emitted, so no extra s1 gap
            // appears.
            if (line.isNotEmpty()) Text(line, style = t.bodySmall, color = c.textPrimary)
            actions?.invoke()
        }
    }
}

/**
 * A square with side min(maxWidth / 4, DppSize.thumbLg): never wider than a quarter
 * of the available width, never larger than the fixed cap.
 */
private fun Modifier.thumbSide(): Modifier = layout { measurable, constraints ->
    val side = minOf(constraints.maxWidth / 4, DppSize.thumbLg.roundToPx())
    // Fixed constraints force thumb content to exactly side by side pixels. For example, with
    // maxWidth 800 and a cap of 192 px, side is min(200, 192) = 192.
    val placeable = measurable.measure(Constraints.fixed(side, side))
    layout(side, side) { placeable.place(0, 0) }
}

/** Joins the non-blank parts with a middle dot; parts with an onClick become links styled by [link]. */
fun metaLine(parts: List<MetaPart>, link: TextLinkStyles? = null): AnnotatedString =
    buildAnnotatedString {
        // Blank parts are filtered before indexing, so separators only fall between kept parts:
        // "A", " ", "B" gives "A · B".
        parts.filter { it.text.isNotBlank() }.forEachIndexed { i, p ->
            if (i > 0) append(" · ")
            // Copying the property into a local val lets the null check smart-cast it for the
            // lambda below.
            val onClick = p.onClick
            if (onClick == null) append(p.text)
            else withLink(LinkAnnotation.Clickable(p.text, link) { onClick() }) { append(p.text) }
        }
    }
