package tech.dorvinix.dpp.home

/** Состояние формы добавления объекта. */
data class PropertyFormState(
    val fields: PropertyFields = PropertyFields(),
    val errors: Map<String, String> = emptyMap(),
    val notice: String? = null,
    val saving: Boolean = false,
    val picking: Boolean = false,
)
