package tech.dorvinix.dpp.share

/**
 * UI-facing state of the share-config form.
 *
 * @property errors validation messages keyed by field.
 */
data class ShareFormState(
    val fields: ShareFields = ShareFields(),
    val errors: Map<String, String> = emptyMap(),
    val notice: String? = null,
    val busy: Boolean = false,
    val picking: Boolean = false,
)
