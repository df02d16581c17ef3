package am.ds.mobile.data

import java.io.Closeable
import java.math.BigDecimal

/** Reads & writes against the shop database. */
interface DsRepository : Closeable {
    /** Stock rows for the stock view. */
    suspend fun stock(query: StockQuery): StockResult

    /** Item data for a stock-in line on [locationId]. */
    suspend fun inItem(itemId: Int, locationId: Int): InItem

    /** Per-location stock numbers for an item. */
    suspend fun itemDetails(itemId: Int, locationIds: List<Int>): ItemDetails

    /** Item ids matching the scanned code. */
    suspend fun itemIdsByCode(scan: ScanCode): List<Int>

    /** Append a stock-in line on [locationId]; returns the document. */
    suspend fun addInLine(line: NewInLine, locationId: Int): InDoc

    /** Stock-in documents on [locationId] for the last [days] days. */
    suspend fun inDocs(locationId: Int, days: Int): List<InDoc>

    /** Create a stock-in document for the supplier. */
    suspend fun createInDoc(
        locationId: Int,
        supplierId: Int,
        invoice: String?,
        comment: String?,
        vat: Int,
        vatIncluded: Boolean,
    ): InDoc

    /** Lines of a document. */
    suspend fun inLines(orderId: Long): List<InLine>

    /** Pricing settings for stock-in on a location. */
    suspend fun inPricing(locationId: Int): InPricing

    /** Supplier search by [words]. */
    suspend fun suppliers(words: List<String>): List<Supplier>

    /** Count row by scanned code on a location. */
    suspend fun findOpis(locationId: Int, scan: ScanCode): OpisFind

    /** Summary of the count rows on a location. */
    suspend fun opisSummary(locationId: Int): OpisSummary

    /** Search the item catalog by [words]. */
    suspend fun searchItems(words: List<String>): List<ItemInfo>

    /** Search count rows on [locationId] by [words]. */
    suspend fun searchOpis(locationId: Int, words: List<String>): List<OpisRow>

    /** Add [delta] into a count row (existing or new) on [locationId]. */
    suspend fun addCount(locationId: Int, target: CountTarget, delta: BigDecimal): OpisRow
}
