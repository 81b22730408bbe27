/*
 * Groups a DocumentsViewModel, a DocumentsState snapshot, a schedule callback, an optional asset
 * callback and equipment picker items.
 */
package tech.dorvinix.dpp.documents

import tech.dorvinix.dpp.ui.kit.PickerItem

internal class RowActions(val vm: DocumentsViewModel, val state: DocumentsState, val schedule: (String) -> Unit, val asset: ((String) -> Unit)?, val equipment: List<PickerItem>)
