/*
 * Holds a confirmed document draft as a serializable value with three required fields; the rest
 * are optional strings, and dates, amounts and costs stay raw text with no parsing or checks.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps each property to its snake_case JSON key; absent optional keys decode as null,
 * and default Json settings omit those null defaults when encoding.
 */
@Serializable
data class DocumentDraftConfirm(
    @SerialName("document_type") val documentType: String,
    @SerialName("document_title") val documentTitle: String,
    @SerialName("record_work") val recordWork: Boolean,
    @SerialName("document_issued") val documentIssued: String? = null,
    @SerialName("document_valid") val documentValid: String? = null,
    @SerialName("document_vendor") val documentVendor: String? = null,
    @SerialName("document_amount") val documentAmount: String? = null,
    @SerialName("document_link") val documentLink: String? = null,
    @SerialName("work_kind") val workKind: String? = null,
    @SerialName("performed") val performed: String? = null,
    @SerialName("cost") val cost: String? = null,
    @SerialName("contractor") val contractor: String? = null,
    @SerialName("description") val description: String? = null,
)
