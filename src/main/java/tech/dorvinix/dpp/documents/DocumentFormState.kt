/*
 * Immutable form snapshot whose defaults give blank fields, no file, no errors or notice, not
 * saving and no picker.
 */
package tech.dorvinix.dpp.documents

data class DocumentFormState(
    val fields: DocumentFields = DocumentFields(),
    val fileName: String? = null,
    val errors: Map<String, String> = emptyMap(),
    val notice: String? = null,
    val saving: Boolean = false,
    val picking: DocumentPicker? = null,
)
