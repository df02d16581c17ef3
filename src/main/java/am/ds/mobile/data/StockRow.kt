package am.ds.mobile.data

import java.math.BigDecimal
import java.time.LocalDate

/** One result row. */
data class StockRow(
    val itemId: Int,
    val name: String,
    val barcode: String?,
    val lot: String?,
    val expiry: LocalDate?,
    val locationName: String?,
    val locationCount: Int,
    val quant: BigDecimal,
    val inPack: Int,
)
