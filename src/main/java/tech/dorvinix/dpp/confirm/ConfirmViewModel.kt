package tech.dorvinix.dpp.confirm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.DraftKind
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.asset.Dictionaries
import tech.dorvinix.dpp.asset.PlaceDraft
import tech.dorvinix.dpp.asset.dictionaries
import tech.dorvinix.dpp.asset.pickerItem
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.ui.kit.fieldErrors
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.DocumentDraftConfirm
import tech.dorvinix.dpp.api.model.DraftConfirm
import tech.dorvinix.dpp.ui.dayText
import tech.dorvinix.dpp.ui.isoDay
import tech.dorvinix.dpp.ui.kit.PickerItem

/**
 * One confirm screen: the property's open drafts, the one that opened the screen first.
 * Each draft is confirmed or rejected on its own.
 */
class ConfirmViewModel(
    private val client: DppClient,
    private val propertyId: String,
    /** The draft that opened this screen — listed first. */
    private val draftId: String?,
    /** Called after a write succeeded on the server. */
    private val onSettled: () -> Unit = {},
    /** Opens the schedule editor for this document. */
    private val onSchedule: (documentId: String) -> Unit = {},
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel(), ConfirmActions {

    private val loaded = MutableStateFlow<Load<Dictionaries>>(Load.Loading)
    val dictionaries: StateFlow<Load<Dictionaries>> = loaded.asStateFlow()

    private val current = MutableStateFlow(ConfirmState())
    val state: StateFlow<ConfirmState> = current.asStateFlow()

    /**
     * Two refreshes in flight at once can finish in the opposite order they started.
     * Each request gets a number; an answer older than the one already applied may not
     * rewrite the list from the server.
     */
    private var issued = 0
    private var applied = 0

    /** A deliberate rejection overrides whatever the server still returns. */
    private val rejected = mutableSetOf<String>()

    /** One idempotency key per draft, kept across retries of its confirm. */
    private val keys = mutableMapOf<String, String>()

    /** The place being written, with the title it was written under. */
    private var placeKey: Pair<String, String>? = null

    init {
        load()
    }

    override fun retry() {
        // Only a failed load restarts, so two loads never run at once.
        if (loaded.value is Load.Failed) load()
    }

    // -- editing ----------------------------------------------------------------------------
    override fun edit(id: String, change: (DraftInput) -> DraftInput) = card(id) { card ->
        if (card.busy || card.settled != null) card
        else card.copy(input = change(card.input))
    }

    override fun value(id: String, key: String, value: String) =
        edit(id) { it.copy(values = it.values + (key to value)) }

    override fun toggleTag(id: String, tag: String) = edit(id) {
        it.copy(tags = if (tag in it.tags) it.tags - tag else it.tags + tag)
    }

    override fun openPicker(id: String) = current.update { it.copy(picking = id, place = null) }

    override fun closePicker() {
        placeKey = null
        current.update { it.copy(picking = null, place = null) }
    }

    override fun pickPlace(placeId: String) {
        // Without an open picker there is no card to set the place on.
        val cardId = current.value.picking ?: return
        edit(cardId) { it.copy(locationId = placeId) }
        current.update { it.copy(picking = null, place = null) }
    }

    override fun startPlace() {
        placeKey = null
        current.update { it.copy(place = PlaceDraft()) }
    }

    override fun placeTitle(title: String) =
        current.update { it.copy(place = it.place?.copy(title = title)) }

    override fun createPlace() {
        val place = current.value.place ?: return
        if (place.busy) return
        val title = place.title.trim()
        // Retrying under the same trimmed title reuses the key, so a repeated request after a
        // failure cannot create a second place; a changed title gets a fresh key. For example,
        // "Hall" then "Hall" again sends one key twice, while "Hall" then "Hall 2" sends two.
        val key = placeKey?.takeIf { it.first == title }?.second ?: newId()
        placeKey = title to key
        current.update { it.copy(place = place.copy(busy = true, error = null)) }
        viewModelScope.launch {
            try {
                val saved = client.createLocation(propertyId, title, null, key)
                onSettled()
                // Add the new place to the loaded dictionaries in place.
                loaded.update {
                    if (it is Load.Ready) Load.Ready(it.value.withPlace(saved.pickerItem())) else it
                }
                // The writer may have dismissed, re-titled or retried while it was out.
                if (placeKey?.second != key) return@launch
                // Cleared after success so the next place gets its own key.
                placeKey = null
                // A title edited while the request was out only releases the form; the saved place
                // is picked only when the title still matches.
                if (current.value.place ?.title ?.trim() != title) {
                    current.update { it.copy(place = it.place ?.copy(busy = false)) }
                } else pickPlace(saved.id.toString())
            } catch (failure: ApiFailure) {
                // A failure for a request that has been replaced or dismissed is dropped.
                if (placeKey ?.second != key) return@launch
                // The title's field error comes first, then the server's detail, then the generic
                // text.
                val shown = fieldErrors(failure)["title"] ?: failure.detail
                ?: failure.shownText()
                current.update { it.copy(place = it.place ?.copy(busy = false, error = shown)) }
            }
        }
    }

    override fun confirm(id: String, ask: String?) {
        val card = cardOf(id) ?: return
        if (card.busy || card.settled != null) return
        // Marked busy before launching, so a second tap hits the guard above.
        card(id) { it.copy(busy = true, notice = null) }

        viewModelScope.launch {
            try {
                val settled = if (card.draft.kind == DraftKind.Document) {
                    client.confirmDocumentDraft(propertyId, id, card.document())
                } else {
                    // The key is created on the first attempt and kept until the view model goes
                    // away, so retrying a confirm cannot apply it twice. Document drafts are
                    // confirmed without one.
                    val key = keys.getOrPut(id) { newId() }
                    client.confirmDraft(propertyId, id, card.nameplate(ask, key))
                }
                // The card stays in the list, marked as settled.
                card(id) { it.copy(busy = false, settled = settled, errors = emptyMap(), notice = null) }
                current.update { it.copy(reveal = id) }
                onSettled()
                refresh(id)
            } catch (e: ApiFailure) {
                refused(id, e)
            }
        }
    }

    /** The revealed card has been shown; clears the reveal. */
    override fun revealed(id: String) = current.update {
        // A newer reveal set in the meantime is left in place.
        if (it.reveal == id) it.copy(reveal = null) else it
    }

    override fun openSchedule(id: String): Boolean {
        val draft = cardOf(id)?.draft ?: return false
        // Only a schedule draft linked to a document opens the editor.
        if (draft.kind != DraftKind.Schedule || draft.documentId == null) return false
        onSchedule(draft.documentId)
        return true
    }

    override fun reject(id: String) {
        val card = cardOf(id) ?: return
        if (card.busy || card.settled != null) return
        card(id) { it.copy(busy = true, notice = null) }
        viewModelScope.launch {
            try {
                client.rejectDraft(propertyId, id)
                // Recorded only after the server accepted, so every later refresh hides this
                // draft.
                rejected += id
                // Off the list at once; a capped list may have more drafts waiting behind it.
                current.update { it.copy(cards = it.cards.filterNot { card -> card.id == id }) }
                if (current.value.capped) refresh(id)
            } catch (e: ApiFailure) {
                // A draft already settled elsewhere is re-read; refresh releases or drops the
                // card.
                if (e.code == ErrorCode.Settled) refresh(id)
                else card(id) { it.copy(busy = false, notice = e.detail ?: e.shownText()) }
            }
        }
    }

    /**
     * What a failed write reads as. An already settled draft re-reads the list; a
     * duplicate or a merge target that no longer fits marks the card as a conflict;
     * anything else puts the field errors on the card, and shows the general error only
     * when none of them belongs to a drawn field.
     */
    private suspend fun refused(id: String, e: ApiFailure) {
        val text = e.detail ?: e.shownText()
        when (e.code) {
            ErrorCode.Settled -> refresh(id)
            ErrorCode.Duplicate -> card(id) {
                it.copy(
                    offered = true, askDropped = true, busy = false, errors = emptyMap(),
                    notice = text, target = e.merge ?: it.target,
                )
            }
            ErrorCode.MergeMismatch, ErrorCode.MergeGone ->
                card(id) {
                    it.copy(
                        offered = true, askDropped = true, busy = false, target = null, errors = emptyMap(),
                        notice = text,
                    )
                }
            else -> {
                val errors = fieldErrors(e)
                // A card that has left the list counts as drawing no fields, so the general text
                // is shown.
                val shown = errors.keys.any { it in cardOf(id)?.drawnFieldKeys() ?: emptySet() }
                card(id) { it.copy(busy = false, errors = errors, notice = if (shown) null else text) }
            }
        }
    }

    /**
     * Re-reads the drafts from the server and merges them into the cards on screen.
     * Settled cards and cards still present on the server stay; a busy card other than
     * [failedId] stays too. Drafts not yet on screen are appended in the server's order.
     * An answer older than one already applied only releases [failedId].
     */
    private suspend fun refresh(failedId: String) {
        // Numbered before the request goes out; applied is set only once an answer is used, so
        // sequence < applied means a later request answered first.
        val sequence = ++issued
        val page = try {
            client.drafts(propertyId, draftId, true)
        } catch (e: ApiFailure) {
            card(failedId) { it.copy(busy = false) }
            return
        }
        val fresh = page.items.filter { it.id !in rejected }
        val freshById = fresh.associateBy { it.id }
        // A stale answer may only drop or release failedId; other cards, capped and counts stay as
        // the newer answer left them.
        if (sequence < applied) {
            current.update { state ->
                state.copy(
                    cards = state.cards
                        .filterNot { it.id == failedId && it.settled == null && it.id !in freshById }
                        .map { if (it.id == failedId) it.copy(busy = false) else it },
                )
            }
            return
        }
        applied = sequence
        current.update { state ->
            val untouched = state.cards
                .filterNot { it.settled == null && it.id !in freshById && (!it.busy || it.id == failedId) }
                .map { if (it.id == failedId) it.copy(busy = false) else it }
            // New drafts fall behind the cards already on screen.
            val taken = untouched.map { it.id }.toSet()
            state.copy(
                cards = untouched + fresh.filter { it.id !in taken }.map(::freshCard),
                capped = page.capped,
                improveCount = page.improveCount,
                propertyTitle = page.propertyTitle ?: state.propertyTitle,
            )
        }
    }

    // -- load -------------------------------------------------------------------------------
    private fun load() {
        loaded.value = Load.Loading
        viewModelScope.launch {
            val result: Load<Dictionaries> = try {
                // If either fetch fails, the other is cancelled and the failure reaches the catch
                // below.
                coroutineScope {
                    val fetchedDrafts = async { client.drafts(propertyId, draftId, true) }
                    val fetchedDictionaries = async { client.dictionaries(propertyId) }
                    val page = fetchedDrafts.await()
                    // The opening draft first; the rest follow in the page's order.
                    current.value = ConfirmState(
                        cards = (page.items.filter { it.id == draftId } + page.items.filter { it.id != draftId })
                            .map(::freshCard),
                        capped = page.capped,
                        improveCount = page.improveCount,
                        propertyTitle = page.propertyTitle.orEmpty(),
                    )
                    Load.Ready(fetchedDictionaries.await())
                }
            } catch (failure: ApiFailure) {
                Load.Failed(failure.shownText())
            }
            loaded.value = result
        }
    }

    // -- helpers ----------------------------------------------------------------------------
    private fun cardOf(id: String) = current.value.cards.firstOrNull { it.id == id }

    // An id not on the list leaves the state unchanged.
    private fun card(id: String, change: (DraftCard) -> DraftCard) =
        current.update { state -> state.copy(cards = state.cards.map { if (it.id == id) change(it) else it }) }
}

/** The draft fields that hold a calendar day (`isoDay` turns the shown day back into the API value). */
private val DAY_FIELDS = setOf("warranty_until", "document_issued", "document_valid")

/** The value a draft field is SHOWN as — a calendar day as a date, every other field verbatim. */
private fun Wire.DraftField.shown(): String = if (key in DAY_FIELDS) dayText(value) else value

/** A freshly rendered card: the draft's values seeded into the shared input. */
fun freshCard(draft: Wire.Draft): DraftCard = DraftCard(
    draft = draft,
    input = DraftInput(
        values = buildMap(
            (draft.fields.orEmpty() + draft.document?.fields.orEmpty() +
                draft.document?.work?.fields.orEmpty()).size.coerceAtLeast(16),
        ) { for (field in draft.fields.orEmpty() + draft.document?.fields.orEmpty() + draft.document?.work?.fields.orEmpty()) put(field.key, field.shown()) },
        locationId = draft.locationId.orEmpty(),
        merge = draft.merge != null,
        link = draft.document?.link != null,
        recordWork = draft.document?.work?.recordWork == true,
    ),
    target = draft.merge,
)

/** Every field this card draws. */
internal fun DraftCard.drawnFieldKeys(): Set<String> {
    // A draft with a document draws the document fields. Otherwise it draws the nameplate fields.
    val document = draft.document
    return if (document != null) {
        // While work recording is off, the work fields are not drawn, but their seeded values stay
        // in the input. Turning it back on shows them again.
        val work = if (input.recordWork) document.work?.fields.orEmpty() else emptyList()
        // Keys that appear in both lists are drawn once, since the result is a set.
        DOCUMENT_EXTRA_FIELDS + (document.fields + work).map { it.key }
    } else {
        NAMEPLATE_EXTRA_FIELDS + draft.fields.orEmpty().map { it.key }
    }
}

/** The dictionaries with [place] added to the places. */
internal fun Dictionaries.withPlace(place: PickerItem): Dictionaries = copy(places = places + place)

/**
 * Trims the value and turns blank or missing into null. For example, " Acme " becomes "Acme", and
 * "   " becomes null.
 */
private fun String?.orNull(): String? = this?.trim()?.takeIf { it.isNotBlank() }

/**
 * The confirm body for a nameplate draft, built purely from the card's shared input. [ask] is an optional
 * artifact id; [key] is the commit's Idempotency-Key.
 */
@Throws(ApiFailure::class)
internal fun DraftCard.nameplate(ask: String?, key: String): DraftConfirm {
    val values = input.values
    // Merge is only true when the card has a target. A malformed id in any UUID.fromString call
    // throws IllegalArgumentException. An empty tag list is sent as null.
    return DraftConfirm(
        kind = values["kind"].orEmpty(),
        title = values["title"].orEmpty(),
        merge = target != null && input.merge,
        mergeOffered = mergeOffered,
        manufacturer = values["manufacturer"].orNull(),
        model = values["model"].orNull(),
        serial = values["serial"].orNull(),
        installed = values["installed"].orNull(),
        warrantyUntil = values["warranty_until"].orNull()?.let { isoDay(it, "warranty_until") },
        locationId = input.locationId.takeIf(String::isNotBlank)?.let(UUID::fromString),
        assetTags = input.tags.map(UUID::fromString).takeIf(List<*>::isNotEmpty),
        assetNewTag = input.newTag.orNull(),
        mergeTargetId = target?.id?.let(UUID::fromString),
        mergeAsk = ask?.let(UUID::fromString),
        clientEventId = UUID.fromString(key),
    )
}

/**
 * The confirm body for a document draft. The work block is sent only while work recording is on and the
 * draft carries a work event; the link only while the card keeps it.
 */
@Throws(ApiFailure::class)
internal fun DraftCard.document(): DocumentDraftConfirm {
    val values = input.values
    // Work fields are sent only when the switch is on and the draft has a work event. Otherwise
    // each is nulled, even though the seeded values stay in the input.
    val work = input.recordWork && draft.document?.work != null
    return DocumentDraftConfirm(
        documentType = values["document_type"].orEmpty(),
        documentTitle = values["document_title"].orEmpty(),
        recordWork = work,
        documentIssued = values["document_issued"].orNull()?.let { isoDay(it, "document_issued") },
        documentValid = values["document_valid"].orNull()?.let { isoDay(it, "document_valid") },
        documentVendor = values["document_vendor"].orNull(),
        documentAmount = values["document_amount"].orNull(),
        documentLink = draft.document?.link?.takeIf { input.link }?.value,
        workKind = values["work_kind"].orNull().takeIf { work },
        performed = values["performed"].orNull().takeIf { work },
        cost = values["cost"].orNull().takeIf { work },
        contractor = values["contractor"].orNull().takeIf { work },
        description = values["description"].orNull().takeIf { work },
    )
}
