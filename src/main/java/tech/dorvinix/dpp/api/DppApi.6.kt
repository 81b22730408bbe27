package tech.dorvinix.dpp.api

import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tech.dorvinix.dpp.api.model.DocumentDraftConfirm
import tech.dorvinix.dpp.api.model.DraftConfirm
import tech.dorvinix.dpp.api.model.MergeOptions
import tech.dorvinix.dpp.api.model.MergeRequest
import tech.dorvinix.dpp.api.model.Settled

/**
 * Client for the property draft and asset merge endpoints; responses that carry data are decoded
 * with their kotlinx serializers.
 */
class DppApi {

    private val fast: OkHttpClient

    /**
     * EMPTY has a null media type, so OkHttp sends these POSTs with no Content-Type header.
     */
    private companion object {
        // Body for POSTs that carry no payload.
        val EMPTY = ByteArray(0).toRequestBody(null)
    }

    suspend fun drafts(propertyId: UUID, draftId: UUID?, opened: Boolean): Wire.Drafts {
        // Both query parameters are optional: draft is added only when draftId is given, and
        // opened only when true, so opened=false is never sent.
        val url = api("properties/$propertyId/drafts").newBuilder()
        if (draftId != null) url.addQueryParameter("draft", draftId.toString())
        if (opened) url.addQueryParameter("opened", "true")
        // The full URL, with its query parameters, is built here, so it goes to send() directly.
        val request = Request.Builder().url(url.build()).get().build()
        return decode(send(fast, request), Wire.Drafts.serializer())
    }

    suspend fun confirmDraft(propertyId: UUID, draftId: UUID, confirm: DraftConfirm): Settled {
        val path = "properties/$propertyId/drafts/$draftId/confirm"
        val body = apiJson.encodeToString(DraftConfirm.serializer(), confirm).toRequestBody(JSON)
        return decode(request("POST", path, body, fast), Settled.serializer())
    }

    suspend fun confirmDocumentDraft(
        propertyId: UUID,
        draftId: UUID,
        confirm: DocumentDraftConfirm
    ): Settled {
        val path = "properties/$propertyId/drafts/$draftId/confirm/documents"
        val body = apiJson.encodeToString(DocumentDraftConfirm.serializer(), confirm).toRequestBody(JSON)
        return decode(request("POST", path, body, fast), Settled.serializer())
    }

    suspend fun rejectDraft(propertyId: UUID, draftId: UUID) {
        request("POST", "properties/$propertyId/drafts/$draftId/reject", EMPTY)
    }

    suspend fun mergeOptions(propertyId: UUID, assetId: UUID): MergeOptions {
        // GET on this path reads the options; merge() POSTs to the same path.
        val path = "properties/$propertyId/assets/$assetId/merge"
        return decode(request("GET", path), MergeOptions.serializer())
    }

    suspend fun merge(
        propertyId: UUID,
        assetId: UUID,
        targetId: UUID,
        origin: MergeRequest.Origin
    ): Wire.Merged {
        val path = "properties/$propertyId/assets/$assetId/merge"
        val body = apiJson.encodeToString(MergeRequest.serializer(), MergeRequest(targetId, origin)).toRequestBody(JSON)
        return decode(request("POST", path, body, fast), Wire.Merged.serializer())
    }

    suspend fun undoMerge(propertyId: UUID, assetId: UUID): Wire.Restored {
        val path = "properties/$propertyId/assets/$assetId/merge/undo"
        return decode(request("POST", path, EMPTY), Wire.Restored.serializer())
    }
}
