package tech.dorvinix.dpp.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.dorvinix.dpp.api.model.AssetRef

/**
 * DTOs that mirror the API's JSON shapes. These are kept separate from the
 * domain [model][tech.dorvinix.dpp.api.model] types.
 *
 * The wire layer passes through what the API sends: its field names,
 * optional fields, and `null` vs missing distinctions.
 */
internal object Wire {

    /**
     * The id, kind, kind_title and performed keys must be present or decoding fails; other fields
     * fall back to null when absent.
     */
    @Serializable
    data class Work(
        val id: String,
        val kind: String,
        @SerialName("kind_title") val kindTitle: String,
        val performed: PartialDate,
        val contractor: String? = null,
        val cost: String? = null,
        val description: String? = null,
        val asset: AssetRef? = null,
    )
}
