package am.ds.mobile.data

import java.math.BigDecimal
import java.time.LocalDate

/**
 * Строка сбора. [priceInv] — учётная себестоимость; [priceRet] — розничная цена.
 * [lot]/[expiry] — партия и срок годности.
 */
data class InLine(
    val id: Long,
    val name: String,
    val barcode: String?,
    val quant: BigDecimal,
    val inPack: Int,
    val priceInv: BigDecimal,
    val priceRet: BigDecimal,
    val lot: String?,
    val expiry: LocalDate?,
)
