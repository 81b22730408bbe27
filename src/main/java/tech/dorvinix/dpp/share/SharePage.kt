package tech.dorvinix.dpp.share

import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.Option
import tech.dorvinix.dpp.api.model.ShareBlockChoice

/**
 * The pages of the share screen: the share-config form, the just-issued
 * result, and the live share.
 */
sealed interface SharePage {
    /** The share configuration form. */
    data class Form(
        val blocks: List<ShareBlockChoice>,
        val ttlOptions: List<Option>,
        val prior: String?,
    ) : SharePage

    /** A freshly issued share together with its URL. */
    data class Issued(val share: Wire.Share, val url: String) : SharePage

    /** The live share. */
    data class Live(val share: Wire.Share) : SharePage
}
