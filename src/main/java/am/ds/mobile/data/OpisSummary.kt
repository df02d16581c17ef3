package am.ds.mobile.data

/** Stocktake progress on a location: its lines and how many of them are counted. */
data class OpisSummary(val lines: Int, val counted: Int)
