/*
 * Formats server dates for display, cutting a partial date down to the precision it was recorded
 * with.
 */
package tech.dorvinix.dpp.asset

import java.time.OffsetDateTime
import tech.dorvinix.dpp.api.Precision
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.ui.dayText

/**
 * A partial date as far as its precision goes: "2019", "05.2019" or "17.05.2019". An unknown
 * precision shows the whole day.
 */
fun partialDateText(date: Wire.PartialDate): String {
    // Takes the calendar day in the value's own offset, so no time-zone shift moves it; e.g.
    // 2019-05-17 with Month precision shows "05.2019".
    val day = date.value.toLocalDate()
    return when (date.precision) {
        Precision.Year -> "%04d".format(day.year)
        Precision.Month -> "%02d.%04d".format(day.monthValue, day.year)
        Precision.Day, Precision.Unknown -> exactDateText(date.value)
    }
}

/** The day of an exact moment as DD.MM.YYYY, read in the moment's own offset. */
fun exactDateText(value: OffsetDateTime): String = dayText(value.toLocalDate().toString())
