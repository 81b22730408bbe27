/*
 * Holds a document's five text values, each defaulting to an empty string.
 */
package tech.dorvinix.dpp.documents

data class DocumentFields(
    val type: String = "",
    val title: String = "",
    val issued: String = "",
    val valid: String = "",
    val link: String = "",
)
