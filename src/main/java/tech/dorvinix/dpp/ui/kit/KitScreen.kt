/*
 * Lays out a standard screen: a Scaffold paints the background and shows a bottom navigation bar
 * only when a NavBar is given, and its inner padding goes to a full-size Box that also pads for
 * the on-screen keyboard. Inside, a width-capped column stacks the header, the above slot, the
 * optional entry card and the caller's content in that order, evenly spaced.
 */
package tech.dorvinix.dpp.ui.kit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Standard screen layout: the header rows, an optional [above] slot, an
 *  optional [primary] entry card and the [content] column, with an optional
 *  bottom [nav] bar. */
@Composable
fun KitScreen(
    header: Header,
    primary: PrimaryEntry? = null,
    nav: NavBar? = null,
    above: @Composable ColumnScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Dpp.colors
    // The Scaffold padding already covers the bottom bar, so consuming those insets keeps
    // imePadding from adding the same space a second time.
    Scaffold(
        bottomBar = { if (nav != null) BottomNav(nav.active, nav.onSelect) },
        containerColor = c.background,
    ) { pad ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .consumeWindowInsets(pad)
                .imePadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Applying widthIn before fillMaxWidth makes the column fill the width only up to
            // DppSize.content, and the Box centers it horizontally.
            Column(
                Modifier
                    .widthIn(max = DppSize.content)
                    .fillMaxWidth()
                    .padding(DppSpace.s4),
                verticalArrangement = Arrangement.spacedBy(DppSpace.s3),
                horizontalAlignment = Alignment.Start,
            ) {
                // The header is skipped when it has no rows, so an empty header adds no gap or
                // padding.
                if (header.rows().isNotEmpty()) {
                    // spacedBy already puts s3 between children, so this extra padding brings the
                    // total gap below the header to exactly s6.
                    ScreenHeader(header, Modifier.padding(bottom = DppSpace.s6 - DppSpace.s3))
                }
                above()
                primary?.let {
                    EntryBox(it.title, it.meta, primarySurface(c), it.onClick, icon = it.icon)
                }
                // Caller content always comes last, below the header, the above slot and the entry
                // card.
                content()
            }
        }
    }
}
