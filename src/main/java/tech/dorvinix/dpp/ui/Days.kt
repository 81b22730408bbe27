/*
 * Converts typed dates between day-first dotted form and ISO form, rejecting impossible calendar
 * days through LocalDate. The two-argument isoDay turns a rejection into a 422 ApiFailure naming
 * the field, and dayText reverses the conversion for display.
 */
package tech.dorvinix.dpp.ui

import java.time.DateTimeException
import java.time.LocalDate

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ErrorCode

const val NO_SUCH_DAY = "Такой даты нет. Введите ДД.ММ.ГГГГ."

private val DOTTED = Regex("""(\d{1,2})\.(\d{1,2})\.(\d{4})""")

private val ISO = Regex("""(\d{4})-(\d{2})-(\d{2})""")

fun isoDay(text: String): String? {
    val text = text.trim()
    // Blank input returns an empty string rather than null, so it is not rejected.
    if (text.isEmpty()) return ""
    // Day-first input is reordered to year, month, day.
    val (year, month, day) = DOTTED.matchEntire(text)?.destructured?.let { (day, month, year) -> listOf(year, month, day) }
        ?: ISO.matchEntire(text)?.destructured?.toList()
        ?: return null
    return try {
        // For example, 31.02.2024 matches the pattern but LocalDate.of throws, giving null, while
        // 5.3.2024 becomes 2024-03-05.
        LocalDate.of(year.toInt(), month.toInt(), day.toInt()).toString()
    } catch (e: DateTimeException) {
        null
    }
}

fun isoDay(text: String, field: String): String =
    isoDay(text) ?: throw ApiFailure(
        code = ErrorCode.Invalid,
        status = 422,
        title = NO_SUCH_DAY,
        fields = mapOf(field to NO_SUCH_DAY),
    )

fun dayText(iso: String): String {
    val (year, month, day) = ISO.matchEntire(iso)?.destructured ?: return iso
    return "$day.$month.$year"
}
