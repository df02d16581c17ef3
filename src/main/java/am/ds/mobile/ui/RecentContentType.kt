package am.ds.mobile.ui

class RecentContentType(
    private val items: List<Recent>
) : Function1<Int, Any?> {

    // Content type of the item at the index; no type is assigned.
    override fun invoke(
        index: Int
    ): Any? {
        // Indexing still throws for an out-of-range index, even though the value is discarded.
        items[index]
        return null
    }
}
