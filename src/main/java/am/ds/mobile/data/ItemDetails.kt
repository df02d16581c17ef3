package am.ds.mobile.data

/** Единица номенклатуры с остатками. */
data class ItemDetails(
    val id: Int,
    val name: String,
    val mainBarcode: String?,
    val barcodes: List<String>,
    val fields: List<Pair<ItemField, String>>,
    val inPack: Int,
    val stock: List<StockRow>,
)
