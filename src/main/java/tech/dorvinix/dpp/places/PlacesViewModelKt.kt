package tech.dorvinix.dpp.places

import tech.dorvinix.dpp.api.model.Locations

/** Flattens the server's places into indented rows; a place can take children while it sits above [Locations.maxDepth]. */
@OptIn(kotlin.uuid.ExperimentalUuidApi::class)
fun Locations.rows(): List<PlaceRow> =
    items.map { place ->
        PlaceRow(
            place.id.toString(),
            place.title,
            place.depth - 1,
            place.depth < maxDepth,
        )
    }
