package am.ds.mobile.data

/** Result of looking a scanned code up among the stocktake lines. */
sealed interface OpisFind {
    data class Found(val row: OpisRow) : OpisFind
    /** The item exists but has no line on the location yet. */
    data class NotInOpis(val item: ItemInfo) : OpisFind
    data object NotFound : OpisFind
}
