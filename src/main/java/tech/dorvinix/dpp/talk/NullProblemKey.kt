package tech.dorvinix.dpp.talk

/** A content type for problem list items that is always null. */
object NullProblemKey : (Any?) -> Nothing? {
    /**
     * It returns null for every item, including a null item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
