package tech.dorvinix.dpp.share

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ErrorCode
import tech.dorvinix.dpp.api.ShareScope
import tech.dorvinix.dpp.api.ShareState
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.ui.kit.PickerItem
import tech.dorvinix.dpp.ui.kit.fieldErrors

/**
 * Issuing, renewing and revoking one share token for a scope of a
 * property.
 *
 * State is two things:
 * - [state] is the editable remnant (picks, question, lifetime, the
 *   field errors and the notice, the in-flight guard).
 * - [page] is what is settled: the fetched form, the live share it
 *   reports, or the token a create just returned.
 */
internal class ShareViewModel(
    private val client: DppClient,
    private val sharer: Sharer,
    private val propertyId: String,
    private val scope: ShareScope,
    private val scopeId: String,
    private val onChanged: () -> Unit = {},
    private val onMerged: (Wire.MergeTarget) -> Unit = {},
) : ViewModel() {

    private val loaded = MutableStateFlow<Load<SharePage>>(Load.Loading)
    val page: StateFlow<Load<SharePage>> = loaded.asStateFlow()

    private val current = MutableStateFlow(ShareFormState())
    val state: StateFlow<ShareFormState> = current.asStateFlow()

    init {
        loaded.value = Load.Loading
        viewModelScope.launch { reload() }
    }

    /** The manual recovery for the form-open fetch. */
    fun retry() {
        // Only a failed open can be retried, which keeps repeated taps from stacking fetches while
        // one is loading.
        if (loaded.value !is Load.Failed) return
        loaded.value = Load.Loading
        viewModelScope.launch { reload() }
    }

    fun toggle(block: String) {
        edit { it.copy(blocks = if (block in it.blocks) it.blocks - block else it.blocks + block) }
    }

    fun editQuestion(text: String) = edit { it.copy(question = text) }

    // Opening is refused while busy, but closing is not, so the picker can always be dismissed.
    fun openTtl() = current.update { if (it.busy) it else it.copy(picking = true) }

    fun closeTtl() = current.update { it.copy(picking = false) }

    fun pickTtl(item: PickerItem) = current.update {
        // A non-numeric item id keeps the current lifetime. The picker closes either way.
        it.copy(fields = it.fields.copy(ttlDays = item.id.toIntOrNull() ?: it.fields.ttlDays), picking = false)
    }

    /** Issue a fresh share from the open form's picks. */
    fun submit() {
        // `blocks` is sent in the form's declared order, keeping only
        // the values that are picked.
        val form = shown() as? SharePage.Form ?: return
        val fields = current.value.fields
        // For example, form blocks [a, b, c] with picks {c, a} send [a, c]. A pick not among the
        // form's blocks is dropped.
        val blocks = form.blocks.map { it.value }.filter { it in fields.blocks }
        // A blank question such as "  " is sent as null rather than as text.
        issue(blocks, fields.question.ifBlank { null }, fields.ttlDays, replace = null)
    }

    /**
     * Issue a share with the live share's blocks, question and
     * lifetime, replacing the live one.
     */
    fun renew() {
        val live = shown() as? SharePage.Live ?: return
        // Passing the live share's id as `replace` makes the new share supersede it.
        issue(live.share.blocks, live.share.question, live.share.ttlDays, replace = live.share.id)
    }

    /**
     * Revoke the share on the sheet, then reload the form titled
     * after the revoked share.
     */
    fun revoke() {
        // A plain form has no share to revoke, so only Live and Issued proceed.
        val share = when (val page = shown()) {
            is SharePage.Live -> page.share
            is SharePage.Issued -> page.share
            else -> return
        }
        // A second tap while a call is in flight is dropped. The guard is lowered by refused(), or
        // by the state being replaced after success or reload.
        if (!begin()) return
        viewModelScope.launch {
            val verdict = try {
                client.revokeShare(propertyId, share.id)
            } catch (e: ApiFailure) {
                refused(e)
                return@launch
            }
            onChanged()
            // The revoke's title takes precedence over the form's `last` title.
            reload(revoked = verdict.title)
        }
    }

    /** Hand the issued link to [sharer]. */
    fun share() {
        val issued = shown() as? SharePage.Issued ?: return
        sharer.share(issued.url)
    }

    private fun issue(blocks: List<String>, question: String?, ttlDays: Int, replace: String?) {
        if (!begin()) return
        viewModelScope.launch {
            val created = try {
                client.createShare(propertyId, scope, scopeId, blocks, question, ttlDays, replace)
            } catch (e: ApiFailure) {
                // A 409 means the slot is already held: reading the
                // form again carries the occupant in, with the
                // server's message as the notice.
                if (e.status == 409) reload(notice = e.detail ?: e.shownText())
                else refused(e)
                return@launch
            }
            onChanged()
            loaded.value = Load.Ready(SharePage.Issued(created.share, created.url))
            // Replacing the state wholesale clears the picks, the errors and the in-flight guard,
            // since the Issued page has no form to edit.
            current.value = ShareFormState()
        }
    }

    // This is null unless the page is Ready, so every action below does nothing while loading or
    // failed.
    private fun shown(): SharePage? = (loaded.value as? Load.Ready)?.value

    private fun edit(change: (ShareFields) -> ShareFields) = current.update {
        if (it.busy) it else it.copy(fields = change(it.fields))
    }

    /** Set the in-flight guard, read once up front; false when one is set. */
    private fun begin(): Boolean {
        if (current.value.busy) return false
        current.update { it.copy(busy = true, notice = null) }
        return true
    }

    /**
     * A `merged` refusal carrying its target goes to [onMerged]. The
     * field errors land in the form; the failure's message becomes
     * the notice unless one of the form's own fields was named.
     */
    private fun refused(e: ApiFailure) {
        // The merge target is forwarded only when the code is Merged and a target is present.
        e.merge?.takeIf { e.code == ErrorCode.Merged }?.let(onMerged)
        val errors = fieldErrors(e)
        current.update {
            it.copy(
                busy = false,
                errors = errors,
                notice = if (errors.keys.any { field -> field in KNOWN_FIELDS }) null else e.detail ?: e.shownText(),
            )
        }
    }

    /**
     * Fetch the form and reseed from it. [revoked] titles the form
     * after a revoke; [notice] is the 409 recovery message. A
     * failure here is a failure to open, because the sheet has no
     * form to fall back to.
     */
    private suspend fun reload(revoked: String? = null, notice: String? = null) {
        val form = try {
            client.shareForm(propertyId, scope, scopeId)
        } catch (e: ApiFailure) {
            // Only the typed code carries the redirect target.
            e.merge?.takeIf { e.code == ErrorCode.Merged }?.let(onMerged)
            loaded.value = Load.Failed(e.shownText())
            // A failed open also discards picks and the guard, so a retry starts from a fresh
            // state.
            current.value = ShareFormState()
            return
        }
        val last = form.last
        loaded.value = Load.Ready(
            when {
                // A live `last` is shown as the occupant instead of the form.
                last != null && last.state == ShareState.Live -> SharePage.Live(last)
                else -> SharePage.Form(form.blocks, form.ttlOptions, revoked ?: last?.title)
            },
        )
        // Prefill from the form's checked blocks, leaving out empty ones.
        current.value = ShareFormState(
            fields = ShareFields(
                blocks = form.blocks.filter { it.checked && !it.empty }.mapTo(mutableSetOf()) { it.value },
                question = "",
                ttlDays = form.ttlDays,
            ),
            notice = notice,
        )
    }
}

/** The field keys the share form knows. */
internal val KNOWN_FIELDS = setOf(ShareField.BLOCKS, ShareField.TTL, ShareField.QUESTION)
