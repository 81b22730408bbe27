package tech.dorvinix.dpp.memory

/**
 * The works journal state: the id of the work being deleted (one delete in flight at a time)
 * and the last failure notice.
 */
data class WorksState(val deleting: String? = null, val notice: String? = null)
