package am.ds.mobile.data

import org.junit.Assert.assertEquals
import org.junit.Test
import java.math.BigDecimal

/** Scan parsing and pack/piece quantities, which the stock, stocktake and stock-in jobs rest on. */
class Gs1Test {
    @Test
    fun parsesBracketedRawAndPlainCodes() {
        val bracketed = "(01)04600000000015(17)271231(10)LOT1(21)SER"
        assertEquals(ScanCode(bracketed, "04600000000015", "LOT1", "271231", "SER"), Gs1.parse(bracketed))
        // An AIM prefix goes; the variable-length lot ends at the group separator.
        val raw = "0104600000000015172712311" + "0LOT1${Gs1.GS}21SER"
        assertEquals(ScanCode(raw, "04600000000015", "LOT1", "271231", "SER"), Gs1.parse("]C1$raw"))
        assertEquals(Gs1.parse(raw), Gs1.parse(raw.replace(Gs1.GS, 'Ա')))
        assertEquals(ScanCode("4600000000015"), Gs1.parse(" 4600000000015 "))
        // A wrong GTIN check digit leaves the code plain.
        assertEquals(ScanCode("0104600000000016"), Gs1.parse("0104600000000016"))
    }

    @Test
    fun packsAndPieces() {
        assertEquals(
            listOf("2 + 5", "-2 + 5", "3", "2.5"),
            listOf(Qty.format(BigDecimal("2.5"), 10), Qty.format(BigDecimal("-2.5"), 10), Qty.format(BigDecimal("3.000"), 10), Qty.format(BigDecimal("2.5"), 1)),
        )
        assertEquals(BigDecimal("2.50000"), Qty.fromPacksPcs(2, 5, 10))
        assertEquals(BigDecimal("5.00000"), Qty.fromPacksPcs(2, 3, 0))
    }
}
