package tech.dorvinix.dpp.talk

/** An indexed key for Ask thread turns. */
class AskItemsIndexed(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws, and the key sees both index and item.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
