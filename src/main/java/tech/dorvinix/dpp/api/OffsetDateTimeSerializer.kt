/*
 * Converts OffsetDateTime to and from a JSON string, using ISO_OFFSET_DATE_TIME in both
 * directions. The descriptor declares a primitive string, so formats see a plain string value, and
 * the offset must be present when parsing.
 */
package tech.dorvinix.dpp.api

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Время строкой ISO-8601 со смещением; время без смещения не разбирается. */
internal object OffsetDateTimeSerializer : KSerializer<OffsetDateTime> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("java.time.OffsetDateTime", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: OffsetDateTime) {
        // The output always carries the zone offset, with a fraction of a second written only when
        // it is non-zero.
        encoder.encodeString(value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
    }

    /**
     * Text that lacks an offset or does not match the format makes parse throw a
     * DateTimeParseException, and this method does not catch it.
     */
    override fun deserialize(decoder: Decoder): OffsetDateTime =
        OffsetDateTime.parse(decoder.decodeString(), DateTimeFormatter.ISO_OFFSET_DATE_TIME)
}
