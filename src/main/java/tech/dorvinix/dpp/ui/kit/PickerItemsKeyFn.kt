package tech.dorvinix.dpp.ui.kit

// Adapts the item-based key the caller passed to the index-based key the lazy list expects.
internal class PickerItemsKeyFn(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * Reads items at call time; an index outside items throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
