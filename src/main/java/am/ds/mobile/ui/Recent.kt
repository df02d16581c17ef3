/*
 * Holds one recent entry: name, delta, counted amount, pack size and time.
 */
package am.ds.mobile.ui

import java.math.BigDecimal

data class Recent(
    val name: String,
    val delta: BigDecimal,
    val counted: BigDecimal,
    val inPack: Int,
    val time: String,
)
