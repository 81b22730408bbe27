package tech.dorvinix.dpp.memory

/** State of the create-a-note form. */
data class NoteFormState(
    val fields: NoteFields = NoteFields(),
    val errors: Map<String, String> = emptyMap(),
    val notice: String? = null,
    val saving: Boolean = false,
    val uploading: Boolean = false,
    val picking: NotePicker? = null,
)
