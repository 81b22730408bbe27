// Stand-in for the server's places: a property's tree of rooms and spots (at most three levels),
// each holding equipment.
package tech.dorvinix.dpp.stub

import java.util.UUID
import tech.dorvinix.dpp.api.model.Error
import tech.dorvinix.dpp.api.model.Location
import tech.dorvinix.dpp.api.model.LocationCreate
import tech.dorvinix.dpp.api.model.LocationRename
import tech.dorvinix.dpp.api.model.Locations
import tech.dorvinix.dpp.api.model.Place
import tech.dorvinix.dpp.api.model.PlaceRef

const val MAX_DEPTH = 3

/** The place and its ancestors, root first. */
fun Prop.trail(id: UUID?): List<PlaceRec> =
    generateSequence(id?.let { places[it] }) { p -> p.parentId?.let { places[it] } }.toList().reversed()

fun Prop.depth(place: PlaceRec): Int = trail(place.id).size
fun Prop.location(place: PlaceRec) = Location(place.id, place.title, depth(place), place.parentId)
/** How a place is named on equipment rows: its trail, e.g. "Дом › Котельная". */
fun Prop.placeText(id: UUID?): String? = trail(id).takeIf { it.isNotEmpty() }?.joinToString(" › ") { it.title }

/** Places in tree order: each followed by its children. */
fun Prop.treeOrder(): List<PlaceRec> = mutableListOf<PlaceRec>().also { walk(null, it) }
private fun Prop.walk(parent: UUID?, out: MutableList<PlaceRec>) {
    places.values.filter { it.parentId == parent }.forEach { out += it; walk(it.id, out) }
}

private fun Call.placeOf(prop: Prop): PlaceRec = prop.places[id("l")] ?: notFound("Место не найдено")

private fun checkTitle(prop: Prop, title: String, parentId: UUID?, except: UUID? = null) {
    if (title.isBlank()) invalid(mapOf("title" to "Введите название места"))
    if (title.length > 80) invalid(mapOf("title" to "Не длиннее 80 знаков"))
    if (prop.places.values.any { it.parentId == parentId && it.id != except && fold(it.title) == fold(title) })
        invalid(mapOf("title" to "Такое место здесь уже есть"))
}

fun Routes.places() {
    get("properties/{p}/locations") {
        val prop = property
        ok(Locations(prop.treeOrder().map { prop.location(it) }, MAX_DEPTH))
    }

    post("properties/{p}/locations") {
        val prop = property
        val req = json<LocationCreate>()
        once(req.clientEventId) {
            val parent = req.parentId?.let { prop.places[it] ?: invalid(mapOf("parent_id" to "Такого места нет")) }
            if (parent != null && prop.depth(parent) >= MAX_DEPTH)
                invalid(mapOf("parent_id" to "Глубже трёх уровней вкладывать нельзя"))
            val title = req.title.trim()
            checkTitle(prop, title, parent?.id)
            val place = PlaceRec(newId(), title, parent?.id)
            prop.places[place.id] = place
            ok(prop.location(place), 201)
        }
    }

    get("properties/{p}/locations/{l}") {
        val prop = property
        val place = placeOf(prop)
        ok(
            Place(
                location = prop.location(place),
                trail = prop.trail(place.parentId).map { PlaceRef(it.id, it.title) },
                children = prop.places.values.filter { it.parentId == place.id }.map { prop.location(it) },
                assets = prop.liveAssets().filter { it.locationId == place.id }.map { prop.row(it) },
            ),
        )
    }

    patch("properties/{p}/locations/{l}") {
        val prop = property
        val place = placeOf(prop)
        val title = json<LocationRename>().title.trim()
        checkTitle(prop, title, place.parentId, except = place.id)
        place.title = title
        ok(prop.location(place))
    }

    delete("properties/{p}/locations/{l}") {
        val prop = property
        val place = placeOf(prop)
        val children = prop.places.values.count { it.parentId == place.id }
        val assets = prop.liveAssets().count { it.locationId == place.id }
        if (children > 0 || assets > 0) {
            val what = listOfNotNull(
                "вложенные места: $children".takeIf { children > 0 },
                "оборудование: $assets".takeIf { assets > 0 },
            ).joinToString(", ")
            conflict(Error.Code.not_empty, "Место не пустое", "Сначала перенесите или уберите то, что внутри ($what).")
        }
        prop.places.remove(place.id)
        prop.incidents.values.filter { it.locationId == place.id }.forEach { it.locationId = null }
        prop.notes.values.filter { it.locationId == place.id }.forEach { it.locationId = null }
        noContent()
    }
}
