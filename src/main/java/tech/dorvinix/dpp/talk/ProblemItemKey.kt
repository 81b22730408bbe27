package tech.dorvinix.dpp.talk

/** Maps a list index to the key of the problem list item at that index. */
class ProblemItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws, and the key sees only the item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
