/*
 * Holds one string id constant per field of the work form, so code can name each field through the
 * same shared value.
 */
package tech.dorvinix.dpp.memory

object WorkField {
    const val KIND = "work_kind"
    const val ASSET = "work_asset"
    const val TEXT = "work_text"
    const val PERFORMED = "performed"
    const val CONTRACTOR = "contractor"
    const val COST = "cost"
    const val DESCRIPTION = "description"
    const val REMINDER = "reminder_id"
}
