/*
 * Fixed string keys for the asset form's fields.
 */
package tech.dorvinix.dpp.asset

/** The asset form's field names. */
object AssetField {
    const val KIND = "kind"
    const val TITLE = "title"
    const val MANUFACTURER = "manufacturer"
    const val MODEL = "model"
    const val SERIAL = "serial"
    const val INSTALLED = "installed"
    const val WARRANTY_UNTIL = "warranty_until"
    /**
     * Ends in _id, as COVER does, unlike its constant name.
     */
    const val LOCATION = "location_id"
    const val COVER = "cover_media_id"
    /**
     * Only the tag keys carry the asset_ prefix.
     */
    const val TAGS = "asset_tags"
    const val NEW_TAG = "asset_new_tag"
}
