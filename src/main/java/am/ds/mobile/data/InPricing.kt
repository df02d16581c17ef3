/*
 * Immutable pricing settings value; leaving defaultVat out when constructing sets it to zero.
 */
package am.ds.mobile.data

import java.math.BigDecimal

data class InPricing(
    val vatPayer: Boolean,
    val rounding: Int,
    val retNac: BigDecimal,
    val wsNac: BigDecimal,
    val defaultVat: Int = 0,
)
