/*
 * Each variant wraps one piece of a Header: its back link or one of its four text fields.
 */
package tech.dorvinix.dpp.ui.kit

/** One header row. */
internal sealed interface HeaderRow {
  data class Back(val link: BackLink) : HeaderRow

  data class Eyebrow(val text: String) : HeaderRow

  data class Title(val text: String) : HeaderRow

  data class Lead(val text: String) : HeaderRow

  data class Note(val text: String) : HeaderRow
}
