/*
 * String keys for document and work fields, matched against field.key in DocumentCard's branches
 * and used to index card.errors.
 */
package tech.dorvinix.dpp.confirm

/** Ключи полей бумаги. */
object DocumentField {
    const val TYPE = "document_type"
    const val TITLE = "document_title"
    const val ISSUED = "document_issued"
    const val VALID = "document_valid"
    const val VENDOR = "document_vendor"
    const val AMOUNT = "document_amount"
    const val CONTRACTOR = "contractor"
    const val LINK = "document_link"
    const val WORK_KIND = "work_kind"
    const val COST = "cost"
    const val PERFORMED = "performed"
    const val DESCRIPTION = "description"
}
