package tech.dorvinix.dpp.ui.kit

// Default content type for picker rows: every item maps to null.
internal object PickerItemsDefaultKey : (Any?) -> Any? {
  /**
   * Ignores the item, so every row gets the same null result.
   */
  override fun invoke(item: Any?): Any? = null
}
