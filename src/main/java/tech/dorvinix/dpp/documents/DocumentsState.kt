/*
 * Holds the ids of the documents with an action in flight in DocumentsViewModel, where null means
 * no action of that kind, plus the latest failure notice.
 */
package tech.dorvinix.dpp.documents

data class DocumentsState(
    val deleting: String? = null,
    val opening: String? = null,
    val picking: String? = null,
    val linking: String? = null,
    val notice: String? = null,
)
