package am.ds.mobile.data

import java.math.BigDecimal
import java.math.RoundingMode

/** Quantities are kept in packs; a fraction of a pack is a number of pieces out of [inPack]. */
object Qty {
    /** "packs + pieces", e.g. 2.5 packs of 10 gives "2 + 5"; whole packs, or no pack size, give the number alone. */
    fun format(quant: BigDecimal, inPack: Int): String {
        val abs = quant.abs()
        val sign = if (quant.signum() < 0) "-" else ""
        val packs = abs.setScale(0, RoundingMode.DOWN)
        val rest = abs - packs
        if (inPack <= 1 || rest.signum() == 0) return sign + abs.stripTrailingZeros().toPlainString()
        val pcs = (rest * BigDecimal(inPack)).setScale(0, RoundingMode.HALF_UP)
        return "$sign${packs.toPlainString()} + ${pcs.toPlainString()}"
    }

    /** Packs plus pieces as a quantity in packs; pieces count as whole packs when the pack size is unknown. */
    fun fromPacksPcs(packs: Long, pcs: Long, inPack: Int): BigDecimal =
        BigDecimal(packs) + BigDecimal(pcs).divide(BigDecimal(inPack.coerceAtLeast(1)), 5, RoundingMode.HALF_UP)
}
