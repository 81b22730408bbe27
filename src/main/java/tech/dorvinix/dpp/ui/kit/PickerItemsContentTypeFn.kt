package tech.dorvinix.dpp.ui.kit

// Adapts the item-based content type the caller passed to the index-based one the lazy list expects.
internal class PickerItemsContentTypeFn(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * Reads items at call time; an index outside items throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
