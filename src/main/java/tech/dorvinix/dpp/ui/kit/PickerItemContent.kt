/*
 * Draws the picker row for items[index], indented by its depth and marked selected when its id
 * equals selected; index must lie within items.
 */
package tech.dorvinix.dpp.ui.kit

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.PickerItemContent(
  index: Int,
  items: List<PickerItem>,
  colors: DppColors,
  selected: String?,
  onPick: (PickerItem) -> Unit,
) {
  val item = items[index]
  // The click lambda is remembered per onPick and item, so SheetRow keeps the same instance across
  // recompositions until either changes.
  SheetRow(
    item.title,
    pickerIndent(item.depth),
    // Rows use textPrimary regardless of depth.
    colors.textPrimary,
    item.id == selected,
    remember(onPick, item) { { onPick(item) } },
  )
}
