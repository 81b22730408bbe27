package tech.dorvinix.dpp.documents

import tech.dorvinix.dpp.api.model.Document
import tech.dorvinix.dpp.api.model.Documents
import tech.dorvinix.dpp.ui.kit.PickerItem
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.media.originalPath
import tech.dorvinix.dpp.shownText

/**
 * Asset link options carry this prefix. assetItems keeps only those options and strips the prefix,
 * so "asset:42" becomes item value "42".
 */
private const val ASSET_PREFIX = "asset:"

/** Picker items for the asset targets among the link options, with the asset prefix removed. */
fun Documents.assetItems(): List<PickerItem> = linkOptions.flatMap { g ->
    g.options.filter { it.value.startsWith(ASSET_PREFIX) }.map { PickerItem(id = it.value.removePrefix(ASSET_PREFIX), title = it.label) }
}

/** A document's given title, falling back to the type name. */
fun Document.heading(): String = title?.takeIf { it.isNotBlank() } ?: typeTitle

/**
 * Property and asset documents: the list for [propertyId] (narrowed to [assetId]
 * when one is given), opened through the platform [opener], deleted and linked
 * to another asset upstream.
 *
 * [onMerged] follows a merged failure on the list load, [onChanged] fires after
 * an upstream document change (dropped or linked).
 */
class DocumentsViewModel(
    private val client: DppClient,
    private val opener: FileOpener,
    private val propertyId: String,
    private val assetId: String?,
    private val onMerged: (Wire.MergeTarget) -> Unit = {},
    private val onChanged: () -> Unit = {},
) : ViewModel() {
    private val loaded = MutableStateFlow<Load<Documents>>(Load.Loading)
    val documents: StateFlow<Load<Documents>> = loaded.asStateFlow()
    private val current = MutableStateFlow(DocumentsState())
    val state: StateFlow<DocumentsState> = current.asStateFlow()

    init {
        load()
    }

    fun retry() {
        // Retry only works from Failed, so a loading or ready list isn't fetched again.
        if (loaded.value is Load.Failed) load()
    }

    /** Fetches the list again when one is shown, keeping it on screen until the new one arrives. */
    fun refresh() {
        if (loaded.value is Load.Ready) viewModelScope.launch { reload() }
    }

    /**
     * The document's original bytes, handed to the platform opener. Only one
     * open runs at a time; a failed save on the phone reports [NO_ROOM], a
     * missing viewer [NO_VIEWER].
     */
    fun open(document: Document) {
        // opening is set before the launch, so a second tap during a fetch returns here. Only one
        // open runs at a time.
        if (current.value.opening != null) return
        val id = document.id.toString()
        current.update { it.copy(opening = id, notice = null) }
        viewModelScope.launch {
            val failure =
                try {
                    val bytes = client.bytes(originalPath(document.file.id.toString()))
                    if (opener.open(id, document.heading(), bytes, document.file.mime)) null else NO_VIEWER
                } catch (failure: ApiFailure) {
                    failure.shownText()
                } catch (e: IOException) {
                    // Every IOException in this block maps to NO_ROOM, not only a failed save.
                    NO_ROOM
                }
            current.update { it.copy(opening = null, notice = failure) }
        }
    }

    /**
     * Deletes the document upstream and reloads the list: `404` means it's
     * already gone and drops it the same way, any other failure leaves the
     * list in place with the reason. A delete with another in flight doesn't
     * start.
     */
    fun delete(documentId: String) {
        if (current.value.deleting != null) return
        current.update { it.copy(deleting = documentId, notice = null) }
        viewModelScope.launch {
            val gone =
                try {
                    client.deleteDocument(propertyId, documentId)
                    true
                } catch (failure: ApiFailure) {
                    when (failure.code) {
                        // A 404 counts as deleted, so the row is dropped and the list reloaded as
                        // on success.
                        ErrorCode.NotFound -> true
                        else -> {
                            val detail = failure.detail ?: failure.shownText()
                            // deleting is cleared here because gone is false and the step below is
                            // skipped. The list stays in place.
                            current.update { it.copy(deleting = null, notice = detail) }
                            false
                        }
                    }
                }
            if (gone) {
                // deleting is cleared before the reload, so another delete can start while the
                // list refetches.
                current.update { it.copy(deleting = null) }
                onChanged()
                // reload keeps the current list visible until the fetch ends; only load() switches
                // to Loading.
                reload()
            }
        }
    }

    /** Opens the link picker for [documentId]; nothing opens while a link is in flight. */
    fun choose(documentId: String) {
        if (current.value.linking != null) return
        current.update { it.copy(picking = documentId, notice = null) }
    }

    fun closePicker() {
        current.update { it.copy(picking = null) }
    }

    /**
     * Links the picked document to [assetId]. Success puts the returned row in
     * place of the list row with the same id; a failure shows its reason and
     * reloads the list.
     */
    fun link(assetId: String) {
        // link does nothing unless choose() picked a document. Clearing picking below uses up that
        // pick.
        val sourceId = current.value.picking ?: return
        current.update { it.copy(picking = null, linking = sourceId, notice = null) }
        viewModelScope.launch {
            try {
                val linked = client.linkDocument(propertyId, sourceId, assetId)
                loaded.update { l ->
                    if (l is Load.Ready) {
                        // Only a row whose id equals the returned document's id is replaced. If no
                        // row matches, the list stays as it was, and a list that isn't Ready is
                        // left untouched.
                        Load.Ready(l.value.copy(items = l.value.items.map { row -> if (row.id == linked.id) linked else row }))
                    } else {
                        l
                    }
                }
                current.update { it.copy(linking = null) }
                onChanged()
            } catch (failure: ApiFailure) {
                val detail = failure.detail ?: failure.shownText()
                current.update { it.copy(linking = null, notice = detail) }
                reload()
            }
        }
    }

    private fun load() {
        loaded.value = Load.Loading
        viewModelScope.launch { reload() }
    }

    /** Fetches the list; a merged failure hands its merge target to [onMerged]. */
    private suspend fun reload() {
        loaded.value =
            try {
                Load.Ready(client.documents(propertyId, assetId))
            } catch (failure: ApiFailure) {
                // onMerged is called only when the code is Merged and a merge target is present.
                // Any other failure just shows its text.
                failure.merge?.takeIf { failure.code == ErrorCode.Merged }?.let(onMerged)
                Load.Failed(failure.shownText())
            }
    }

    companion object {
        const val NO_ROOM = "Не удалось сохранить файл на телефоне — освободите место и повторите."
        const val NO_VIEWER = "На телефоне нет приложения, которое открывает такой файл."
    }
}
