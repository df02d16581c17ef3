package am.ds.mobile.data

/** Inputs of a stock query. */
data class StockQuery(
    val locationIds: List<Int>,
    val words: List<String> = emptyList(),
    val itemIds: List<Int>? = null,
    /** Whether rows are split by lot. */
    val byLot: Boolean,
)
