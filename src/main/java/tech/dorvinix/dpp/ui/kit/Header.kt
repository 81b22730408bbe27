package tech.dorvinix.dpp.ui.kit

/**
 * Header content: optional back link, eyebrow, title, lead, note.
 */
public data class Header(
  val back: BackLink? = null,
  val eyebrow: String = "",
  val title: String = "",
  val lead: String = "",
  val note: String = "",
)
