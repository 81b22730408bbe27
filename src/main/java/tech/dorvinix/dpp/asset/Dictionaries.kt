package tech.dorvinix.dpp.asset

import tech.dorvinix.dpp.api.model.AssetKind
import tech.dorvinix.dpp.ui.kit.PickerItem
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.api.model.Location

/**
 * Choices for the kind, tag and place pickers.
 */
data class Dictionaries(val kinds: List<AssetKind>, val tags: List<PickerItem>, val places: List<PickerItem>)

/** The most datalist suggestions offered for the kind field at once. */
private const val KIND_SUGGESTIONS = 8

/** Fetch the dictionaries for [propertyId] in parallel — three independent reads. */
internal suspend fun DppClient.dictionaries(propertyId: String): Dictionaries = coroutineScope {
    // All three start before any await, so the reads overlap; if one fails, coroutineScope cancels
    // the others and rethrows.
    val kinds = async { assetKinds() }
    val tags = async { tags(propertyId) }
    val locations = async { locations(propertyId) }
    Dictionaries(
        kinds.await().items,
        tags.await().items.map { PickerItem(it.id.toString(), it.title) },
        locations.await().items.map { it.pickerItem() },
    )
}

/** A location as a picker item: the tree depth becomes the menu indent. */
internal fun Location.pickerItem(): PickerItem =
    PickerItem(id.toString(), title, depth - 1)

/** The kind's title, falling back to the raw slug. */
internal fun List<AssetKind>.label(kind: String): String =
    firstOrNull { it.slug == kind }?.title ?: kind

/**
 * Datalist suggestions for a [typed] value: the kind with that exact slug, or else
 * the kinds whose titles contain it, ignoring case.
 */
internal fun List<AssetKind>.suggest(typed: String): List<AssetKind> {
    // The slug is matched untrimmed, so surrounding spaces skip this and fall through to the title
    // search.
    val exact = firstOrNull { it.slug == typed }
    if (exact != null) return listOf(exact)
    val needle = typed.trim().lowercase()
    // A blank or all-space entry leaves an empty needle, which every title contains, so the first
    // eight kinds are offered.
    return filter { it.title.lowercase().contains(needle) }.take(KIND_SUGGESTIONS)
}
