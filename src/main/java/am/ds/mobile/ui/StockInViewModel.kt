package am.ds.mobile.ui

import am.ds.mobile.data.InDoc
import am.ds.mobile.data.InPrices
import am.ds.mobile.data.InPricing

import java.math.BigDecimal

/**
 * Себестоимость по закупочной цене с учётом НДС документа;
 * null, если цена не разобрана или нет документа либо настроек цен.
 */
internal fun InEntry.cost(doc: InDoc?, p: InPricing?): BigDecimal? {
    // Any missing input gives null, so callers show no suggestion rather than a zero price.
    val purchase = priceInv.toPrice() ?: return null
    doc ?: return null
    return p?.let { InPrices.cost(purchase, doc.vat, doc.vatIncluded, it.vatPayer) }
}

/** Предлагаемая розничная цена от себестоимости. */
internal fun InEntry.suggestedRetail(doc: InDoc?, p: InPricing?): BigDecimal? {
    val cost = cost(doc, p) ?: return null
    return p?.let { InPrices.retail(cost, item, it) }
}

/**
 * Like suggestedRetail, but for the wholesale price.
 */
internal fun InEntry.suggestedWholesale(doc: InDoc?, p: InPricing?): BigDecimal? {
    val cost = cost(doc, p) ?: return null
    return p?.let { InPrices.wholesale(cost, item, it) }
}

/** Разбирает цену, допуская десятичную запятую; пустая строка и отрицательное значение дают null. */
internal fun String.toPrice(): BigDecimal? =
    trim().replace(',', '.').takeIf { it.isNotEmpty() }?.toBigDecimalOrNull()
        ?.takeIf { it.signum() >= 0 }

/**
 * Prints without an exponent or trailing zeros: 12.500 gives "12.5", and 1E+2 gives "100".
 */
internal fun BigDecimal.plain(): String = stripTrailingZeros().toPlainString()
