package am.ds.mobile.data

import java.math.BigDecimal
import java.time.LocalDate

/** Строка для добавления в приход. */
data class NewInLine(
    val orderId: Long,
    val itemId: Int,
    val barcode: String?,
    val quant: BigDecimal,
    val quantSht: Int,
    val priceInv: BigDecimal,
    val cost: BigDecimal,
    val priceRet: BigDecimal,
    val priceWs: BigDecimal,
    val lot: String?,
    val expiry: LocalDate?,
)
