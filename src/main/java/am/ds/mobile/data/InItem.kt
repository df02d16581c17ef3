package am.ds.mobile.data

import java.math.BigDecimal

/**
 * Номенклатура для оприходования.
 * [vat] — процент НДС позиции.
 * [nacRet] / [nacWs] — персональные наценки % позиции: >0 собственная, иначе общая.
 * [priceRet] / [priceWs] — готовые цены позиции.
 * [lastPriceInv] / [lastPriceRet] / [lastPriceWs] — последняя цена поступления / розничная / оптовая.
 */
data class InItem(
    val id: Int,
    val name: String,
    val barcode: String?,
    val inPack: Int,
    val vat: BigDecimal,
    val nacRet: BigDecimal,
    val nacWs: BigDecimal,
    val priceRet: BigDecimal,
    val priceWs: BigDecimal,
    val lastPriceInv: BigDecimal? = null,
    val lastPriceRet: BigDecimal? = null,
    val lastPriceWs: BigDecimal? = null,
)
