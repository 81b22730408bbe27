package tech.dorvinix.dpp.asset

/** What the model-schedule form is showing. */
data class ModelScheduleFormState(
  val rows: List<ModelRowInput> = emptyList(),
  val busy: Boolean = false,
  val notice: String? = null,
  /** Index of the row being picked for, if any. */
  val picking: Int? = null,
)
