package am.ds.mobile.ui

// Default content type: no item declares one.
object NoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, including null itself, whatever its type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
