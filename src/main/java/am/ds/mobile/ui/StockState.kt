package am.ds.mobile.ui

import am.ds.mobile.data.StockRow

/** Состояние экрана остатков: ввод, фильтр, строки и флаги. */
data class StockState(
    val input: String = "",
    val allLocations: Boolean = false,
    val filter: StockFilter = StockFilter.Text(""),
    val rows: List<StockRow> = emptyList(),
    val truncated: Boolean = false,
    val busy: Boolean = false,
    val loaded: Boolean = false,
    val message: UiText? = null,
)
