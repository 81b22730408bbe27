package tech.dorvinix.dpp.api

import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.encodeToString
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tech.dorvinix.dpp.api.model.FeedbackAttachment
import tech.dorvinix.dpp.api.model.FeedbackSend
import tech.dorvinix.dpp.api.model.LoginAccepted
import tech.dorvinix.dpp.api.model.LoginComplete
import tech.dorvinix.dpp.api.model.LoginRequest
import tech.dorvinix.dpp.api.model.Me
import tech.dorvinix.dpp.api.model.MePatch
import tech.dorvinix.dpp.api.model.Properties
import tech.dorvinix.dpp.api.model.Session

/**
 * Both clients carry the headers interceptor and differ only in read timeout. Each is built from
 * the caller's client, so they share its connection pool and dispatcher.
 */
class DppApi(private val baseUrl: HttpUrl, client: OkHttpClient, headers: ClientHeaders) {
    private val fast = client.newBuilder()
        .addInterceptor(headers)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * Built from fast rather than client, so it keeps the headers interceptor without adding it a
     * second time.
     */
    private val slow = fast.newBuilder()
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    /**
     * A false confirmEmail becomes null.
     */
    suspend fun login(
        email: String,
        invite: String? = null,
        confirmEmail: Boolean = false,
    ): LoginAccepted =
        decode(
            request(
                "POST",
                "login",
                // The confirmation flag is only sent when it is set.
                apiJson.encodeToString<LoginRequest>(LoginRequest(email, invite, confirmEmail.takeIf { it }))
                    .toRequestBody(JSON),
                fast,
            ),
            LoginAccepted.serializer(),
        )

    suspend fun completeLogin(requestId: UUID, code: String): Session =
        decode(
            request(
                "POST",
                "login/complete",
                apiJson.encodeToString<LoginComplete>(LoginComplete(requestId, code))
                    .toRequestBody(JSON),
                fast,
            ),
            Session.serializer(),
        )

    /**
     * The bearer token comes from the caller and is set on this request only.
     */
    suspend fun logout(token: String) {
        send(
            fast,
            Request.Builder()
                .url(api("logout"))
                .header("Authorization", "Bearer $token")
                .post(EMPTY)
                .build(),
        )
    }

    suspend fun logoutAll(token: String) {
        send(
            fast,
            Request.Builder()
                .url(api("logout/all"))
                .header("Authorization", "Bearer $token")
                .post(EMPTY)
                .build(),
        )
    }

    suspend fun me(): Me = decode(request("GET", "me"), Me.serializer())

    suspend fun patchMe(patch: MePatch): Me =
        decode(
            request(
                "PATCH",
                "me",
                apiJson.encodeToString<MePatch>(patch).toRequestBody(JSON),
                fast,
            ),
            Me.serializer(),
        )

    /**
     * The response body is never decoded here.
     */
    suspend fun sendFeedback(feedback: FeedbackSend) {
        request(
            "POST",
            "feedback",
            apiJson.encodeToString<FeedbackSend>(feedback).toRequestBody(JSON),
        )
    }

    /**
     * The body is streamed through fast, so the 30-second read timeout applies while waiting for
     * the reply.
     */
    suspend fun uploadFeedbackAttachment(body: UploadBody): FeedbackAttachment =
        decode(
            send(
                fast,
                Request.Builder()
                    .url(api("feedback/attachments"))
                    .post(StreamBody(body))
                    .build(),
            ),
            FeedbackAttachment.serializer(),
        )

    suspend fun properties(): Properties =
        decode(request("GET", "properties"), Properties.serializer())

    private companion object {
        val JSON = "application/json".toMediaType()
        val WAV = "audio/wav".toMediaType()
        // OkHttp rejects a POST without a body, so the logout calls send this zero-length one
        // instead.
        val EMPTY = ByteArray(0).toRequestBody()
    }
}
