// Stand-in for the server's «Важно знать» notes: the list per property and per card (with the
// property's photos to attach), writing a note (with a photo, place, card, and — when saved from an
// Ask answer — its origin and source turn), deleting.
package tech.dorvinix.dpp.stub

import tech.dorvinix.dpp.api.model.Error
import tech.dorvinix.dpp.api.model.Note
import tech.dorvinix.dpp.api.model.NoteCreate
import tech.dorvinix.dpp.api.model.NotePhoto
import tech.dorvinix.dpp.api.model.NotePhotoOption
import tech.dorvinix.dpp.api.model.Notes

private const val PHOTO_OPTIONS = 30

fun Prop.noteWire(n: NoteRec) = Note(
    n.id, n.title, n.body, liveRef(n.assetId), placeRef(n.locationId),
    n.photoId?.takeIf { it in media }?.let { NotePhoto(it, thumbUrl(it)) },
)

fun Routes.notes() {
    for (path in listOf("properties/{p}/notes", "properties/{p}/assets/{a}/notes")) get(path) {
        val prop = property
        val a = scopeAsset(prop)
        val items = prop.notes.values.filter { a == null || it.assetId == a.id }.sortedByDescending { it.createdAt }
        val photos = prop.media.values.filter { it.mime.startsWith("image/") && it.propertyId == prop.id && it.state() == "ready" }
            .sortedByDescending { it.createdAt }.take(PHOTO_OPTIONS)
            .map { NotePhotoOption(it.id, it.createdAt, thumbUrl(it.id)) }
        ok(Notes(items.map { prop.noteWire(it) }, photos))
    }

    post("properties/{p}/notes") {
        val prop = property
        val req = json<NoteCreate>()
        once(req.clientEventId) {
            val errors = mutableMapOf<String, String>()
            if (req.noteTitle.isBlank()) errors["note_title"] = "Напишите, что важно знать"
            errors.limit("note_title", req.noteTitle, 120)
            errors.limit("note_body", req.noteBody, 4000)
            val place = prop.placeField(req.noteLocation, "note_location", errors)
            val asset = prop.assetField(req.noteAsset, "note_asset", errors)
            val photo = req.notePhoto.clean()?.let { raw ->
                uuidOrNull(raw)?.let { prop.media[it] }?.takeIf { it.mime.startsWith("image/") }
                    ?: run { errors["note_photo"] = "Такого фото нет — выберите другое"; null }
            }
            check(errors)
            // An answer saved from Ask names its turn; the turn must still be there and not saved yet.
            val turn = req.noteSourceTurn?.let { n ->
                val t = prop.asks.values.flatMap { it.turns }.firstOrNull { it.number == n }
                    ?: invalid(mapOf("note_source_turn" to "Ответ, из которого записывали, больше не найден — заметка запишется без ссылки на него."))
                if (t.savedNoteId != null && t.savedNoteId in prop.notes)
                    throw Fail(409, Error.Code.conflict, "Уже записано", detail = "Этот ответ уже записан в «Важно знать».",
                        fields = mapOf("note_source_turn" to "Этот ответ уже записан в «Важно знать»."))
                t
            }
            val n = NoteRec(newId(), req.noteTitle.trim(), req.noteBody.clean(), asset?.id, place?.id ?: asset?.locationId, photo?.id)
            n.origin = req.noteOrigin.clean()
            n.sourceTurn = turn?.number
            prop.notes[n.id] = n
            turn?.savedNoteId = n.id
            ok(prop.noteWire(n), 201)
        }
    }

    delete("properties/{p}/notes/{n}") {
        val prop = property
        val n = prop.notes.remove(id("n")) ?: notFound("Заметка не найдена")
        prop.asks.values.flatMap { it.turns }.filter { it.savedNoteId == n.id }.forEach { it.savedNoteId = null }
        noContent()
    }
}
