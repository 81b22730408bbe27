// Stand-in for the server's properties (the user's homes), the equipment-kind dictionary and the
// per-property tags.
package tech.dorvinix.dpp.stub

import tech.dorvinix.dpp.api.model.AssetKind
import tech.dorvinix.dpp.api.model.AssetKinds
import tech.dorvinix.dpp.api.model.Properties
import tech.dorvinix.dpp.api.model.Property
import tech.dorvinix.dpp.api.model.PropertyCreate
import tech.dorvinix.dpp.api.model.Tag
import tech.dorvinix.dpp.api.model.Tags

private val defaultTags = listOf("Отопление", "Водоснабжение", "Электрика", "Кухня", "На гарантии")

fun Prop.wire() = Property(id, title, kind, role = "owner", roleTitle = "Владелец", address = address)

fun Routes.properties() {
    get("properties") {
        ok(Properties(account.properties.values.map { it.wire() }, propertyKinds))
    }

    post("properties") {
        val req = json<PropertyCreate>()
        once(req.clientEventId) {
            val errors = buildMap {
                if (req.title.isBlank()) put("title", "Введите название")
                else if (req.title.trim().length > 120) put("title", "Не длиннее 120 знаков")
                if (req.kind.isBlank()) put("kind", "Выберите тип объекта")
                else if (propertyKinds.none { it.value == req.kind }) put("kind", "Такого типа нет — выберите из списка")
            }
            if (errors.isNotEmpty()) invalid(errors)
            val p = Prop(newId(), req.title.trim(), req.kind, req.address.clean())
            defaultTags.forEach { t -> newId().let { p.tags[it] = TagRec(it, t, custom = false) } }
            account.properties[p.id] = p
            ok(p.wire(), 201)
        }
    }

    get("asset-kinds") { ok(AssetKinds(assetKinds.map { AssetKind(it.slug, it.title) })) }

    get("properties/{p}/tags") {
        ok(Tags(property.tags.values.map { Tag(it.id, it.title, it.custom) }))
    }
}

/** Tags by id (all must exist) plus an optional new one; returns the resulting tag ids or a 422. */
fun Prop.resolveTags(ids: List<java.util.UUID>?, newTag: String?): List<java.util.UUID>? {
    if (ids == null && newTag.clean() == null) return null
    val unknown = ids.orEmpty().filter { it !in tags }
    if (unknown.isNotEmpty()) invalid(mapOf("asset_tags" to "Такого тега нет — обновите список"))
    val result = ids.orEmpty().toMutableList()
    newTag.clean()?.let { title ->
        if (title.length > 40) invalid(mapOf("asset_new_tag" to "Не длиннее 40 знаков"))
        val tag = tags.values.firstOrNull { fold(it.title) == fold(title) }
            ?: TagRec(newId(), title, custom = true).also { tags[it.id] = it }
        if (tag.id !in result) result += tag.id
    }
    return result.distinct()
}
