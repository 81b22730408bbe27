package tech.dorvinix.dpp.confirm

/**
 * Calls from the confirm screen; draft-level calls name the draft by its id.
 */
interface ConfirmActions {
    fun confirm(id: String, ask: String? = null)

    fun revealed(id: String)

    fun toggleTag(id: String, tag: String)

    fun value(id: String, key: String, value: String)

    fun openPicker(id: String)

    fun closePicker()

    fun startPlace()

    fun placeTitle(title: String)

    fun createPlace()

    fun pickPlace(placeId: String)

    fun reject(id: String)

    fun retry()

    /** Applies [change] to the draft's input. */
    fun edit(id: String, change: (DraftInput) -> DraftInput)

    /** Returns whether the schedule could be opened. */
    fun openSchedule(id: String): Boolean
}
