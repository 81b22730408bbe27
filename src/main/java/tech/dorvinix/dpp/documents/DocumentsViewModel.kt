package tech.dorvinix.dpp.documents

import tech.dorvinix.dpp.api.model.Document
import tech.dorvinix.dpp.api.model.Documents
import tech.dorvinix.dpp.ui.kit.PickerItem

/**
 * Asset link options carry this prefix. assetItems keeps only those options and strips the prefix,
 * so "asset:42" becomes item value "42".
 */
private const val ASSET_PREFIX = "asset:"

/** Picker items for the asset targets among the link options, with the asset prefix removed. */
fun Documents.assetItems(): List<PickerItem> = linkOptions.flatMap { g ->
    g.options.filter { it.value.startsWith(ASSET_PREFIX) }.map { PickerItem(value = it.value.removePrefix(ASSET_PREFIX), title = it.label) }
}

/** A document's given title, falling back to the type name. */
fun Document.heading(): String = title?.takeIf { it.isNotBlank() } ?: typeTitle
