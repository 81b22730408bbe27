/*
 * Pairs a title with an ordered list of text lines.
 */
package tech.dorvinix.dpp.documents

data class StandingGroup(val title: String, val lines: List<String>)
