package tech.dorvinix.dpp.asset

/** One row of the model-schedule form. */
data class ModelRowInput(
  val index: Int,
  val checked: Boolean,
  val title: String,
  val interval: String,
  val due: String,
  val needsInterval: Boolean,
  val page: Int?,
  val notes: List<String>,
)
