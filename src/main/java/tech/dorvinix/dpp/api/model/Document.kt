/*
 * Holds one document record for kotlinx.serialization, with required identity, type, file and
 * schedule fields and optional title, dates, host and link.
 */
package tech.dorvinix.dpp.api.model

import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The format must register contextual serializers for UUID and OffsetDateTime, or encoding and
 * decoding fail; absent optional keys decode to null through the defaults.
 */
@Serializable
data class Document(
    @Contextual val id: UUID,
    val type: String,
    @SerialName("type_title") val typeTitle: String,
    val file: DocumentFile,
    val schedule: Boolean,
    val title: String? = null,
    @Contextual val issued: OffsetDateTime? = null,
    @Contextual @SerialName("valid_until") val validUntil: OffsetDateTime? = null,
    @SerialName("found_host") val foundHost: String? = null,
    val link: DocumentLink? = null,
)
