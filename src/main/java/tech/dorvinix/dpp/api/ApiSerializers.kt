package tech.dorvinix.dpp.api

import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.modules.SerializersModule

/** Scalar (de)coders for `OffsetDateTime` and `UUID`, registered as contextual serializers. */
val apiSerializersModule: SerializersModule = SerializersModule {
    // These apply only to properties marked @Contextual in the models.
    contextual(OffsetDateTime::class, OffsetDateTimeSerializer)
    contextual(UUID::class, UuidSerializer)
}
