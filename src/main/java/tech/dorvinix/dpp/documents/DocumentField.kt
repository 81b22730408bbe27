/*
 * Groups the string keys for the document's type, title, issue, validity, link and file values as
 * compile-time constants.
 */
package tech.dorvinix.dpp.documents

object DocumentField {
    const val TYPE = "document_type"
    const val TITLE = "document_title"
    const val ISSUED = "document_issued"
    const val VALID = "document_valid"
    const val LINK = "document_link"
    const val FILE = "document_file"
}
