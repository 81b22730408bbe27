/*
 * Draws the app's bottom tab bar: a full-width backdrop, a width-capped centered column with a top
 * divider, and one equal-width cell per NavPlace entry. Selection is derived only from the active
 * argument, and a tap just reports its place through onSelect. The caller must therefore pass the
 * new place back as active for the highlight to move.
 */
package tech.dorvinix.dpp.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight

/**
 * Bottom navigation bar with one cell per NavPlace; selecting a cell calls [onSelect]. Each cell pairs the place's own
 * icon with its label; the active place is a DppColors.brand glyph and a DppColors.bgSuccess rounded fill.
 */
@Composable
fun BottomNav(active: NavPlace, onSelect: (NavPlace) -> Unit, modifier: Modifier = Modifier) {
    val colors = Dpp.colors
    // The background is applied before navigationBarsPadding, so the fill extends under the system
    // navigation bar while the content sits above it.
    Box(modifier.fillMaxWidth().background(colors.background).navigationBarsPadding(), contentAlignment = Alignment.TopCenter) {
        // The width cap keeps the tabs from spreading across wide screens; the Box's TopCenter
        // alignment centers the capped column.
        Column(Modifier.widthIn(max = DppSize.content).fillMaxWidth()) {
            HorizontalDivider(thickness = DppSize.hairline, color = colors.border)
            // selectableGroup lets accessibility services treat the cells as one set of tabs.
            Row(
                Modifier.fillMaxWidth().selectableGroup().padding(horizontal = DppSpace.s3, vertical = DppSpace.s2),
                horizontalArrangement = Arrangement.spacedBy(DppSpace.s1),
                verticalAlignment = Alignment.Top,
            ) {
                // Cells follow NavPlace declaration order, and weight(1f) splits the row evenly:
                // with four entries, each cell gets a quarter of the width left after the gaps.
                for (place in NavPlace.entries) {
                    val selected = place == active
                    val tint = if (selected) colors.brand else colors.textSecondary
                    // clip comes before background and selectable, so both the fill and the touch
                    // ripple take the rounded shape.
                    Column(
                        Modifier
                            .weight(1f)
                            .heightIn(min = DppSize.tab)
                            .clip(RoundedCornerShape(DppRadius.md))
                            .background(if (selected) colors.bgSuccess else Color.Transparent)
                            .selectable(selected, role = Role.Tab, onClick = { onSelect(place) }),
                        verticalArrangement = Arrangement.spacedBy(DppSize.tabGap, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The icon has no content description because the label below already
                        // names the place.
                        Icon(place.icon, null, Modifier.size(DppSize.icon), tint = tint)
                        Text(
                            place.label,
                            color = tint,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
