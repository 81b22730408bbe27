package tech.dorvinix.dpp.api

import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import tech.dorvinix.dpp.api.model.Assets
import tech.dorvinix.dpp.api.model.ManualOfferRef
import tech.dorvinix.dpp.api.model.ModelSchedule
import tech.dorvinix.dpp.api.model.Property
import tech.dorvinix.dpp.api.model.PropertyCreate

/**
 * Paths are relative; each UUID goes into the path as its standard hyphenated text form through
 * string templates.
 */
class DppApi {
    /**
     * Calls pick a client by passing it as the last argument of request: accepting a manual offer
     * goes through slow, while creating a property and dismissing an offer go through fast.
     */
    private val fast: OkHttpClient
    private val slow: OkHttpClient

    // ── Properties ────────────────────────────────────────────────────────────

    suspend fun createProperty(property: PropertyCreate): Property =
        decode(request("POST", "properties", apiJson.encodeToString(PropertyCreate.serializer(), property).toRequestBody(JSON), fast), Property.serializer())

    // ── Assets ────────────────────────────────────────────────────────────────

    suspend fun assets(propertyId: UUID): Assets =
        decode(request("GET", "properties/$propertyId/assets"), Assets.serializer())

    suspend fun asset(propertyId: UUID, assetId: UUID): Wire.Asset =
        decode(request("GET", "properties/$propertyId/assets/$assetId"), Wire.Asset.serializer())

    // ── Manual offers ─────────────────────────────────────────────────────────

    suspend fun acceptManual(propertyId: UUID, assetId: UUID, offerId: UUID): Wire.Asset =
        decode(
            request("POST", "properties/$propertyId/assets/$assetId/manual",
                apiJson.encodeToString(ManualOfferRef.serializer(), ManualOfferRef(offerId)).toRequestBody(JSON), slow),
            Wire.Asset.serializer(),
        )

    /**
     * Sends the same ManualOfferRef body as acceptManual to the dismiss sub-path, but on the fast
     * client.
     */
    suspend fun dismissManual(propertyId: UUID, assetId: UUID, offerId: UUID): Wire.Asset =
        decode(
            request("POST", "properties/$propertyId/assets/$assetId/manual/dismiss",
                apiJson.encodeToString(ManualOfferRef.serializer(), ManualOfferRef(offerId)).toRequestBody(JSON), fast),
            Wire.Asset.serializer(),
        )

    // ── Model schedule ────────────────────────────────────────────────────────

    suspend fun modelSchedule(propertyId: UUID, assetId: UUID): ModelSchedule =
        decode(request("GET", "properties/$propertyId/assets/$assetId/model-schedule"), ModelSchedule.serializer())

}
