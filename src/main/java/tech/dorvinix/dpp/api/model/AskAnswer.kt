/*
 * Holds one answer as JSON through kotlinx.serialization: outcome and sources are required, while
 * the text fields, warning and save become null when the payload omits them.
 */
package tech.dorvinix.dpp.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class AskAnswer(
  @SerialName(value = "outcome") val outcome: Outcome,
  @SerialName(value = "sources") val sources: List<AskSource>,
  @SerialName(value = "answer") val answer: String? = null,
  @SerialName(value = "unclear") val unclear: String? = null,
  @SerialName(value = "hint") val hint: String? = null,
  @SerialName(value = "scope") val scope: String? = null,
  @SerialName(value = "warning") val warning: AskWarning? = null,
  @SerialName(value = "save") val save: AskSave? = null,
) {
  @Serializable
  public enum class Outcome(public val value: String) {
    @SerialName(value = "answered") answered("answered"),
    @SerialName(value = "hazard") hazard("hazard"),
    @SerialName(value = "no_data") no_data("no_data"),
    @SerialName(value = "unavailable") unavailable("unavailable"),
  }
}
