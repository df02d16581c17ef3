package am.ds.mobile.ui

import am.ds.mobile.data.ScanCode

/** Фильтр списка остатков: введённый текст либо отсканированный код. */
sealed interface StockFilter {
    /** Введённый текст. */
    data class Text(val text: String) : StockFilter

    /** Отсканированный код и найденные по нему позиции [itemIds]. */
    data class Code(val scan: ScanCode, val itemIds: List<Int>) : StockFilter
}
