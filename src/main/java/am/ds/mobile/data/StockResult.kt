package am.ds.mobile.data

/** Stock rows of a query. */
data class StockResult(
    val rows: List<StockRow>,
    /** True if the list was cut. */
    val truncated: Boolean,
)
