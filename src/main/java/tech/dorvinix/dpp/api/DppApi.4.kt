package tech.dorvinix.dpp.api

import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import tech.dorvinix.dpp.api.model.AssetKinds
import tech.dorvinix.dpp.api.model.Locations
import tech.dorvinix.dpp.api.model.ManualOfferRef
import tech.dorvinix.dpp.api.model.ModelScheduleApply
import tech.dorvinix.dpp.api.model.Tags

class DppApi(
    @Suppress("UNUSED_PARAMETER") baseUrlRaw: String,
) {
    // Assigned during initialization.
    private val fast: OkHttpClient

    /**
     * Both schedule calls POST a JSON body through the fast client and decode the reply as an
     * Asset.
     */
    suspend fun applyModelSchedule(
        propertyId: UUID,
        assetId: UUID,
        apply: ModelScheduleApply,
    ): tech.dorvinix.dpp.api.Wire.Asset =
        decode(
            request(
                "POST",
                "properties/$propertyId/assets/$assetId/model-schedule/apply",
                apiJson.encodeToString(ModelScheduleApply.serializer(), apply).toRequestBody(JSON),
                fast,
            ),
            tech.dorvinix.dpp.api.Wire.Asset.serializer(),
        )

    /**
     * Sends only the offer id, wrapped in ManualOfferRef, as the JSON body, and decodes the reply
     * as an Asset.
     */
    suspend fun dismissScheduleOffer(
        propertyId: UUID,
        assetId: UUID,
        offerId: UUID,
    ): tech.dorvinix.dpp.api.Wire.Asset =
        decode(
            request(
                "POST",
                "properties/$propertyId/assets/$assetId/model-schedule/dismiss",
                apiJson.encodeToString(ManualOfferRef.serializer(), ManualOfferRef(offerId))
                    .toRequestBody(JSON),
                fast,
            ),
            tech.dorvinix.dpp.api.Wire.Asset.serializer(),
        )

    /**
     * The GET calls pass no body or client, so these are left to request's defaults.
     */
    suspend fun digest(propertyId: UUID): tech.dorvinix.dpp.api.Wire.PropertyDigest =
        decode(
            request("GET", "properties/$propertyId/digest"),
            tech.dorvinix.dpp.api.Wire.PropertyDigest.serializer(),
        )

    /**
     * The only read not scoped to a property id.
     */
    suspend fun assetKinds(): AssetKinds =
        decode(request("GET", "asset-kinds"), AssetKinds.serializer())

    suspend fun tags(propertyId: UUID): Tags =
        decode(request("GET", "properties/$propertyId/tags"), Tags.serializer())

    suspend fun locations(propertyId: UUID): Locations =
        decode(request("GET", "properties/$propertyId/locations"), Locations.serializer())

}
