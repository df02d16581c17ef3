package am.ds.mobile.data

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.YearMonth

/**
 * Движок цен поступления.
 */
object InPrices {

    /** Сентинел NAC_RET: 255 → брать готовую розничную цену, а не считать от cost*(1+nac). */
    const val KEEP_PRICE_NAC = 255

    private val HUNDRED = BigDecimal(100)

    /**
     * priceInv как себестоимость, приведённая к правилу плательщика.
     * Плательщик + цена с НДС   → /(1+vat)   снять НДС
     * НЕ плательщик + цена без  → *(1+vat)   добавить НДС
     * иначе                     → как есть
     * Округление до 4 знаков (HALF_UP).
     */
    fun cost(priceInv: BigDecimal, vat: Int, vatIncluded: Boolean, vatPayer: Boolean): BigDecimal {
        var c = priceInv
        // Dividing by 100 always terminates, so no scale is needed: vat 20 gives 1.20.
        val vatFactor = BigDecimal.ONE.add(BigDecimal(vat).divide(HUNDRED))
        // Division needs an explicit scale because 1/1.2 does not terminate. 10 places keep
        // precision before the final 4-place rounding, e.g. 120 at 20% VAT gives 100.0000.
        if (vatPayer && vatIncluded) c = c.divide(vatFactor, 10, RoundingMode.HALF_UP)
        else if (!vatPayer && !vatIncluded) c = c.multiply(vatFactor)
        return c.setScale(4, RoundingMode.HALF_UP)
    }

    /**
     * Продажная цена: cost*(1+nac%) [* (1+НДС%) для плательщика], округлённая по p.rounding.
     * Сигнал 255 → готовая цена позиции; nac<=0 → общая наценка; и она <=0 → готовая цена.
     */
    fun retail(cost: BigDecimal, item: InItem, p: InPricing): BigDecimal {
        // compareTo ignores scale, so 255, 255.0 and 255.00 all count as the sentinel; equals
        // would not.
        if (item.nacRet.compareTo(BigDecimal(KEEP_PRICE_NAC)) == 0) return item.priceRet
        val nac = item.nacRet.takeIf { it.signum() > 0 } ?: p.retNac
        if (nac.signum() <= 0) return item.priceRet
        var v = cost.multiply(BigDecimal.ONE.add(nac.divide(HUNDRED)))
        if (p.vatPayer) v = v.multiply(BigDecimal.ONE.add(item.vat.divide(HUNDRED)))
        return round(v, p.rounding)
    }

    /**
     * Оптовая цена: cost*(1+nac%), округлённая по p.rounding.
     * nac<=0 → общая оптовая наценка; и она <=0 → готовая цена позиции.
     */
    fun wholesale(cost: BigDecimal, item: InItem, p: InPricing): BigDecimal {
        val nac = item.nacWs.takeIf { it.signum() > 0 } ?: p.wsNac
        if (nac.signum() <= 0) return item.priceWs
        val v = cost.multiply(BigDecimal.ONE.add(nac.divide(HUNDRED)))
        return round(v, p.rounding)
    }

    /** Округление цены: шаг = десятичный разряд digit (HALF_EVEN), отрицательная шкала приводится к целому. */
    fun round(v: BigDecimal, digit: Int): BigDecimal {
        // digit is the power of ten to round to. digit 1 turns 123.45 into 120, digit -2 keeps
        // kopecks, and HALF_EVEN turns 125 into 120.
        var r = v.setScale(-digit, RoundingMode.HALF_EVEN)
        // Without this, a negative scale prints as 1.2E+2.
        if (r.scale() < 0) r = r.setScale(0)
        return r
    }

    // ---- Срок годности: MM/YY или MM/YYYY → конец месяца; GS1 YYMMDD → дата. ----

    /** Текст срока в LocalDate: формат "12/27", "12.2027", "1-27"; совпадение с [codeText] → [fromCode]. */
    fun parseExpiry(
        text: String,
        fromCode: LocalDate? = null,
        codeText: String? = null,
    ): LocalDate? {
        val t = text.trim()
        if (t.isEmpty()) return null
        if (fromCode != null && t == codeText) return fromCode

        val m = Regex("""^(\d{1,2})[./-](\d{2}|\d{4})$""").find(t) ?: return null
        val mo = m.groupValues[1].toInt()
        val yStr = m.groupValues[2]
        val y = if (yStr.length == 2) 2000 + yStr.toInt() else yStr.toInt()
        if (mo !in 1..12) return null
        return YearMonth.of(y, mo).atEndOfMonth()
    }

    /** GS1-дата YYMMDD; день 00 или вне месяца → конец месяца. */
    fun gs1Date(yymmdd: String?): LocalDate? {
        if (yymmdd == null || yymmdd.length != 6 || !yymmdd.all { it.isDigit() }) return null
        // Month 00 or 13 throws, so it maps to null.
        val month = runCatching {
            YearMonth.of(2000 + yymmdd.substring(0, 2).toInt(), yymmdd.substring(2, 4).toInt())
        }.getOrNull() ?: return null
        val day = yymmdd.substring(4, 6).toInt()
        // For example, 270200 gives 2027-02-28.
        return if (day == 0 || day > month.lengthOfMonth()) month.atEndOfMonth() else month.atDay(day)
    }
}
