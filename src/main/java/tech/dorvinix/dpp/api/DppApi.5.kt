package tech.dorvinix.dpp.api

import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import tech.dorvinix.dpp.api.model.AssetCreate
import tech.dorvinix.dpp.api.model.AssetForm
import tech.dorvinix.dpp.api.model.AssetPatch
import tech.dorvinix.dpp.api.model.Location
import tech.dorvinix.dpp.api.model.LocationCreate
import tech.dorvinix.dpp.api.model.LocationRename
import tech.dorvinix.dpp.api.model.Place

/**
 * Минимальный API-клиент.
 *
 *  - fast -> JSON CRUD
 *
 * Все сетевые вызовы — suspend.
 */
class DppApi {

    /**
     * Built with OkHttp defaults only, so its default connect, read and write timeouts apply to
     * every call made with it.
     */
    private val fast = OkHttpClient.Builder()
        .build()

    /**
     * clientEventId is sent as given; the caller chooses it and this method never generates one.
     */
    suspend fun createLocation(
        propertyId: UUID,
        title: String,
        parentId: UUID?,
        clientEventId: UUID,
    ): Location {
        val path = "properties/$propertyId/locations"
        val create = LocationCreate(title, parentId, clientEventId)
        val client = fast
        val body = apiJson.encodeToString(LocationCreate.serializer(), create).toRequestBody(JSON)
        return decode(request("POST", path, body, client), Location.serializer())
    }

    /**
     * Same path as rename and delete; only the HTTP method tells the three apart.
     */
    suspend fun place(propertyId: UUID, locationId: UUID): Place {
        val path = "properties/$propertyId/locations/$locationId"
        return decode(request("GET", path), Place.serializer())
    }

    suspend fun renameLocation(propertyId: UUID, locationId: UUID, title: String): Location {
        val path = "properties/$propertyId/locations/$locationId"
        val rename = LocationRename(title)
        val client = fast
        val body = apiJson.encodeToString(LocationRename.serializer(), rename).toRequestBody(JSON)
        return decode(request("PATCH", path, body, client), Location.serializer())
    }

    /**
     * The response is not decoded; the call returns nothing.
     */
    suspend fun deleteLocation(propertyId: UUID, locationId: UUID) {
        request("DELETE", "properties/$propertyId/locations/$locationId")
    }

    /**
     * Create and patch both decode the reply as Wire.Asset.
     */
    suspend fun createAsset(propertyId: UUID, create: AssetCreate): Wire.Asset {
        val path = "properties/$propertyId/assets"
        val client = fast
        val body = apiJson.encodeToString(AssetCreate.serializer(), create).toRequestBody(JSON)
        return decode(request("POST", path, body, client), Wire.Asset.serializer())
    }

    /**
     * The form has its own sub-path under the asset, apart from the path patch uses.
     */
    suspend fun assetForm(propertyId: UUID, assetId: UUID): AssetForm {
        val path = "properties/$propertyId/assets/$assetId/form"
        return decode(request("GET", path), AssetForm.serializer())
    }

    suspend fun patchAsset(propertyId: UUID, assetId: UUID, patch: AssetPatch): Wire.Asset {
        val path = "properties/$propertyId/assets/$assetId"
        val client = fast
        val body = apiJson.encodeToString(AssetPatch.serializer(), patch).toRequestBody(JSON)
        return decode(request("PATCH", path, body, client), Wire.Asset.serializer())
    }
}
