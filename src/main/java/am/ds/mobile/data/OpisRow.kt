package am.ds.mobile.data

import java.math.BigDecimal

/** A stocktake (opis) line: the stock quantity at the start and the quantity counted so far. */
data class OpisRow(
    val id: Long,
    val itemId: Int,
    val name: String,
    val barcode: String?,
    val nalQuant: BigDecimal,
    val opisQuant: BigDecimal,
    val inPack: Int,
) {
    val remaining: BigDecimal get() = nalQuant
    val counted: BigDecimal get() = opisQuant
}
