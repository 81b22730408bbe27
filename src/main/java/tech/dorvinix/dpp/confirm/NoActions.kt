/*
 * Every override in this object discards its arguments and does nothing, and it can be passed
 * wherever ConfirmActions is required.
 */
package tech.dorvinix.dpp.confirm

/** [ConfirmActions] that does nothing. */
internal object NoActions : ConfirmActions {
    /**
     * The change lambda is never called, so no input is altered.
     */
    override fun edit(id: String, change: (DraftInput) -> DraftInput) = Unit
    override fun value(id: String, key: String, value: String) = Unit
    override fun placeTitle(title: String) = Unit
    override fun pickPlace(placeId: String) = Unit
    override fun startPlace() = Unit
    override fun createPlace() = Unit
    override fun closePicker() = Unit
    override fun toggleTag(id: String, tag: String) = Unit
    override fun openPicker(id: String) = Unit
    override fun confirm(id: String, ask: String?) = Unit
    /**
     * The only override with a non-Unit result; it always returns false.
     */
    override fun openSchedule(id: String) = false
    override fun reject(id: String) = Unit
    override fun retry() = Unit
    override fun revealed(id: String) = Unit
}
