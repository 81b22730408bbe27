/*
 * Holds a draft confirmation as a JSON payload: kind, title and two merge flags are required,
 * while details, tags and merge references are optional and default to null.
 */
package tech.dorvinix.dpp.api.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if kind, title, merge or merge_offered is missing. Every UUID field is
 * contextual, so the Json instance needs a UUID serializer registered in its serializers module.
 */
@Serializable
public data class DraftConfirm(
    val kind: String,
    val title: String,
    val merge: Boolean,
    @SerialName("merge_offered") val mergeOffered: Boolean,
    val manufacturer: String? = null,
    val model: String? = null,
    val serial: String? = null,
    val installed: String? = null,
    @SerialName("warranty_until") val warrantyUntil: String? = null,
    @SerialName("location_id") val locationId: @Contextual UUID? = null,
    @SerialName("asset_tags") val assetTags: List<@Contextual UUID>? = null,
    @SerialName("asset_new_tag") val assetNewTag: String? = null,
    @SerialName("merge_target_id") val mergeTargetId: @Contextual UUID? = null,
    @SerialName("merge_ask") val mergeAsk: @Contextual UUID? = null,
    @SerialName("client_event_id") val clientEventId: @Contextual UUID? = null,
)
