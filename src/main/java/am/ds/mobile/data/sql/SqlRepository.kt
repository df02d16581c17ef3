/*
 * Implements the repository over SQL Server tables for three areas: stock lookup across locations,
 * inventory counting into opis lines, and goods receipts kept as orders with stocks lines, plus
 * login and account loading in the companion. Each public call runs its statements inside db.use
 * or db.transaction and passes the Connection down to private helpers, so stockQuery, itemIds,
 * inVat and inDocById work on the caller's connection and, inside a transaction, under its locks.
 * Search methods turn each word into a LIKE pattern escaped by likeEscape and join the per-word
 * conditions with and. Write paths lock rows with table hints and read the changed record back
 * before returning it.
 */
package am.ds.mobile.data.sql

import am.ds.mobile.data.Account
import am.ds.mobile.data.CountTarget
import am.ds.mobile.data.DbConfig
import am.ds.mobile.data.DsException
import am.ds.mobile.data.DsRepository
import am.ds.mobile.data.InDoc
import am.ds.mobile.data.InItem
import am.ds.mobile.data.InLine
import am.ds.mobile.data.InPricing
import am.ds.mobile.data.InRights
import am.ds.mobile.data.ItemDetails
import am.ds.mobile.data.ItemField
import am.ds.mobile.data.ItemInfo
import am.ds.mobile.data.Location
import am.ds.mobile.data.NewInLine
import am.ds.mobile.data.OpisFind
import am.ds.mobile.data.OpisRow
import am.ds.mobile.data.OpisSummary
import am.ds.mobile.data.SA_LOGIN
import am.ds.mobile.data.ScanCode
import am.ds.mobile.data.StockQuery
import am.ds.mobile.data.StockResult
import am.ds.mobile.data.StockRow
import am.ds.mobile.data.Supplier
import am.ds.mobile.data.UserRights

import java.math.BigDecimal
import java.math.RoundingMode
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import java.time.LocalDate

// DsRepository backed by an MS SQL database.
class SqlRepository private constructor(private val db: Db, private val user: String) : DsRepository {

    override fun close() = db.close()

    override suspend fun stock(query: StockQuery): StockResult =
        db.use { c -> stockQuery(c, query) }

    // Every search word must match one of the searched columns; one extra row is
    // fetched to tell whether the result was truncated.
    private fun stockQuery(c: Connection, query: StockQuery): StockResult {
        // conds and prm grow in lockstep: each ? added to a condition gets its value appended to
        // prm in the same order, so the bound parameters line up with the final SQL text.
        val conds = ArrayList<String>()
        val prm = ArrayList<Any?>()
        // With no locations there is nothing to show, and an empty IN list is not valid SQL, so an
        // empty, untruncated result comes back before any query runs.
        if (query.locationIds.isEmpty()) return StockResult(emptyList(), false)
        conds.add("nal.location_id in (${marks(query.locationIds.size)})")
        prm.addAll(query.locationIds)
        // A null itemIds means no item filter at all. An empty list means a filter that matches no
        // items, and it is answered without querying.
        val itemIds = query.itemIds
        if (itemIds != null) {
            if (itemIds.isEmpty()) return StockResult(emptyList(), false)
            conds.add("nal.item_id in (${marks(itemIds.size)})")
            prm.addAll(itemIds)
        }
        // Each word adds its own parenthesized group and the groups are joined with and. With two
        // words a row must contain both, each in any of the eight searched places.
        for (w in query.words) {
            conds.add(
                "(nal.full_name like ? or nal.lot like ? or nal.barcode like ? " +
                    "or nal.producer like ? or items.other_codes like ? " +
                    "or items.group_code like ? or items.adg_code like ? " +
                    "or exists (select 1 from barcodes_V bv where bv.ID = nal.item_id and bv.barcode like ?))"
            )
            // The word is wrapped in % for a contains match. For example, the input 50% becomes
            // %50[%]%, so the user's percent sign is matched literally and is not treated as a
            // wildcard.
            val lk = "%${likeEscape(w)}%"
            // There are eight copies because the condition above has eight ? markers: seven
            // columns plus the barcodes_V subquery.
            repeat(8) { prm.add(lk) }
        }
        // The left joins keep nal rows that have no items or locations record. Their item columns
        // are then null, and null never matches a LIKE.
        val from = "from nal left join items on nal.item_id = items.ID " +
            "left join locations on nal.location_id = locations.ID " +
            "where ${conds.joinToString(" and ")}"
        // byLot gives one row per item, lot, expiry and location, with locs fixed at 1. Otherwise
        // there is one row per item across all requested locations, with the count of distinct
        // locations and the earliest expiry among positive-quantity rows. having sum <> 0 drops
        // groups that net to zero but keeps negative totals.
        val sql = if (query.byLot) {
            "select top ${STOCK_LIMIT + 1} nal.item_id, nal.full_name, max(nal.barcode) as barcode, nal.lot, nal.exp_date, " +
                "locations.location_name, 1 as locs, sum(nal.quant) as quant, max(items.quant_in_pack) as qip " +
                from + " group by nal.item_id, nal.full_name, nal.lot, nal.exp_date, " +
                "nal.location_id, locations.location_name having sum(nal.quant) <> 0 " +
                "order by nal.full_name, locations.location_name, nal.exp_date"
        } else {
            "select top ${STOCK_LIMIT + 1} nal.item_id, nal.full_name, max(nal.barcode) as barcode, null as lot, " +
                "min(case when nal.quant > 0 then nal.exp_date end) as exp_date, " +
                "null as location_name, count(distinct nal.location_id) as locs, sum(nal.quant) as quant, " +
                "max(items.quant_in_pack) as qip " +
                from + " group by nal.item_id, nal.full_name having sum(nal.quant) <> 0 " +
                "order by nal.full_name"
        }
        // The expiry is read as a string and its first ten characters are parsed as an ISO date,
        // so a timestamp keeps only its date part. An unparsable value becomes null and does not
        // fail the whole query. A null qip or locs reads as 0 through getInt.
        val rows = c.query(sql, prm) { rs ->
            StockRow(
                itemId = rs.getInt("item_id"),
                name = rs.getString("full_name") ?: "",
                barcode = rs.getString("barcode"),
                lot = rs.getString("lot")?.trim()?.ifEmpty { null },
                expiry = rs.getString("exp_date")?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
                locationName = rs.getString("location_name"),
                locationCount = rs.getInt("locs"),
                quant = rs.getBigDecimal("quant") ?: BigDecimal.ZERO,
                inPack = rs.getInt("qip"),
            )
        }
        // With STOCK_LIMIT 300 the query asks for 301 rows. If 301 arrive, the first 300 are
        // returned with the truncated flag true. Exactly 300 rows give false.
        return StockResult(rows.take(STOCK_LIMIT), rows.size > STOCK_LIMIT)
    }

    // Falls back to a plain items query when the producers join fails; a missing item is an error.
    override suspend fun itemDetails(itemId: Int, locationIds: List<Int>): ItemDetails =
        db.use { c ->
            val head: ItemDetailsHead = try {
                // The first attempt joins producers to get producer_name. Only an SQLException
                // switches to the plain query, which has no producer_name column, so plain() then
                // skips that field. An empty result from whichever query ran reaches the throw
                // below.
                c.query(
                    "select items.*, producers.full_name as producer_name from items " +
                        "left join producers on items.producer_id = producers.ID where items.ID = ?",
                    listOf(itemId),
                ) { rs -> readItemDetailsHead(rs.columns(), rs) }.firstOrNull()
            } catch (_: SQLException) {
                c.query("select * from items where ID = ?", listOf(itemId)) { rs ->
                    readItemDetailsHead(rs.columns(), rs)
                }.firstOrNull()
            } ?: throw DsException(DsException.Kind.Other, "item $itemId")

            // The extra barcodes are trimmed, blanks are dropped, and the rest are sorted and
            // de-duplicated. The card barcode goes first, and distinct() removes its second
            // appearance. For example, card A2 with extra codes B1 and A2 gives A2, B1.
            val barcodes = c.query("select distinct barcode from barcodes_V where ID = ?", listOf(itemId)) { rs -> rs.getString(1) }
                .filterNotNull()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .toSortedSet()
                .toList()
                .let { (listOfNotNull(head.barcode) + it).distinct() }

            // The stock lines reuse stockQuery on the same connection, limited to this item and
            // split by lot. An empty locationIds gives no lines, and the truncation flag is
            // dropped, so at most STOCK_LIMIT lines appear.
            val stock = stockQuery(c, StockQuery(locationIds = locationIds, itemIds = listOf(itemId), byLot = true)).rows
            // Without a producer on the item card, the producer is taken from the stock lots.
            val fields = if (head.fields.any { it.first == ItemField.Producer }) {
                head.fields
            } else {
                // runCatching makes a failing nal lookup behave like a missing producer, so the
                // details still load.
                val producer = runCatching {
                    c.query("select top 1 producer from nal where item_id = ? and isnull(producer, '') <> ''", listOf(itemId)) { rs ->
                        rs.getString(1)?.trim()
                    }.firstOrNull()
                }.getOrNull()
                // After the producer is appended, the whole list is re-sorted by ItemField
                // ordinal, so the producer takes its enum position rather than staying last.
                if (producer.isNullOrEmpty()) head.fields else (head.fields + (ItemField.Producer to producer)).sortedBy { it.first.ordinal }
            }
            ItemDetails(itemId, head.name, head.barcode, barcodes, fields, head.inPack, stock)
        }

    /**
     * Builds the name, barcode, pack size and labelled field list from one items row. cols holds
     * the result's column names, so an absent column, such as producer_name after the fallback
     * query, yields no field instead of an SQLException. The order of the list below fixes the
     * order of the fields.
     */
    internal fun readItemDetailsHead(cols: Set<String>, rs: ResultSet): ItemDetailsHead {
        // Trimmed column value, null when the column is absent or blank; decimals lose trailing zeros.
        fun plain(name: String): String? {
            if (!cols.contains(name)) return null
            val value = rs.getString(name)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // For example, 12.50000 becomes 12.5, and 100.0 becomes 100 because toPlainString
            // avoids the 1E+2 form. quant_in_box 0.00 becomes 0 and is dropped below. Integers and
            // text pass through unchanged apart from trimming.
            return if (value.matches(Regex("-?\\d+\\.\\d+"))) BigDecimal(value).stripTrailingZeros().toPlainString() else value
        }
        // Description joins description1 and description2 with a newline, skipping whichever is
        // absent or blank. When both are missing, the field is left out.
        val fields = listOfNotNull(
            plain("adg_code")?.let { ItemField.AtgCode to it },
            plain("producer_name")?.let { ItemField.Producer to it },
            plain("group_code")?.let { ItemField.GroupCode to it },
            plain("other_codes")?.let { ItemField.OtherCodes to it },
            plain("item_group")?.let { ItemField.Group to it },
            plain("item_subgroup")?.let { ItemField.Subgroup to it },
            plain("unit")?.let { ItemField.Unit to it },
            plain("quant_in_pack")?.let { ItemField.InPack to it },
            plain("quant_in_box")?.takeIf { it != "0" }?.let { ItemField.InBox to it },
            plain("price_ret")?.let { ItemField.PriceRet to it },
            listOfNotNull(plain("description1"), plain("description2")).joinToString("\n").ifEmpty { null }?.let { ItemField.Description to it },
        )
        // inPack is read with getInt without the cols check, so a null value gives 0 while the
        // InPack field above shows the text form.
        return ItemDetailsHead(plain("name") ?: "", plain("barcode"), rs.getInt("quant_in_pack"), fields)
    }

    override suspend fun itemIdsByCode(scan: ScanCode): List<Int> =
        db.use { c -> itemIds(c, scan.lookupCodes) }

    /**
     * Maps scanned codes to item IDs through barcodes_V. An empty code list returns nothing
     * without querying, and an item matched by several codes appears once because of distinct.
     */
    private fun itemIds(c: Connection, codes: List<String>): List<Int> =
        if (codes.isEmpty()) emptyList()
        else c.query(
            "select distinct ID from barcodes_V where barcode in (${marks(codes.size)})",
            codes,
        ) { rs -> rs.getInt(1) }

    // === Inventory ==============================================

    internal fun opisRow(rs: ResultSet) = OpisRow(
        id = rs.getLong("ID"),
        itemId = rs.getInt("item_id"),
        name = rs.getString("full_name") ?: "",
        barcode = rs.getString("barcode"),
        nalQuant = rs.getBigDecimal("nal_quant") ?: BigDecimal.ZERO,
        opisQuant = rs.getBigDecimal("opis_quant") ?: BigDecimal.ZERO,
        inPack = rs.getInt("qip"),
    )

    // Number of opis lines at the location and how many of them have a non-zero count.
    override suspend fun opisSummary(locationId: Int): OpisSummary =
        db.use { c ->
            c.query(
                "select count(*), isnull(sum(case when opis_quant <> 0 then 1 else 0 end), 0) from opis where location_id = ?",
                listOf(locationId),
            ) { rs -> OpisSummary(rs.getInt(1), rs.getInt(2)) }.first()
        }

    // Looks up the opis line by its barcode, then by the item's barcodes, then (for non-GS1 codes)
    // by group code; an item known only by barcode is reported as NotInOpis.
    override suspend fun findOpis(locationId: Int, scan: ScanCode): OpisFind =
        db.use { c ->
            firstOpisRow(c, locationId, "opis.barcode in (${marks(scan.lookupCodes.size)})", scan.lookupCodes)?.let { return@use OpisFind.Found(it) }
            // The item lookup runs once and serves both the second search and the NotInOpis
            // fallback.
            val ids = itemIds(c, scan.lookupCodes)
            if (ids.isNotEmpty())
                // An item may have several opis lines at a location. The order by opis.ID in
                // firstOpisRow picks the one with the lowest ID.
                firstOpisRow(c, locationId, "opis.item_id in (${marks(ids.size)})", ids)?.let { return@use OpisFind.Found(it) }
            // GS1 scans skip this step. The group_code comparison uses the raw scanned text, not
            // the lookup codes.
            if (!scan.isGs1)
                firstOpisRow(c, locationId, "opis.group_code = ?", listOf(scan.raw))?.let { return@use OpisFind.Found(it) }
            // With no opis line and no item matching the codes, the code is unknown.
            if (ids.isEmpty()) return@use OpisFind.NotFound
            // Only the first matched ID is described. If several items share the barcode, the
            // others are not reported.
            val info = c.query("select ID, name, barcode, quant_in_pack from items where ID = ?", listOf(ids.first())) { rs ->
                ItemInfo(rs.getInt(1), rs.getString(2) ?: "", rs.getString(3), rs.getInt(4))
            }.firstOrNull()
            // A missing items row for that ID also reports NotFound.
            if (info != null) OpisFind.NotInOpis(info) else OpisFind.NotFound
        }

    /**
     * Runs one opis query with a where fragment supplied by the caller. The location marker comes
     * first in the SQL, so locationId is prepended to params. The fragment's own markers must
     * match params in count and order.
     */
    private fun firstOpisRow(c: Connection, locationId: Int, where: String, params: List<Any?>): OpisRow? =
        c.query(
            "select top 1 $opisCols where opis.location_id = ? and $where order by opis.ID",
            listOf(locationId) + params,
        ) { rs -> opisRow(rs) }.firstOrNull()

    // Every word must match one of the searched columns.
    override suspend fun searchOpis(locationId: Int, words: List<String>): List<OpisRow> =
        db.use { c ->
            if (words.isEmpty()) return@use emptyList()
            // One group of six LIKE tests per word, joined with and, so every word must appear
            // somewhere on the line or its item.
            val cond = words.joinToString(" and ") {
                "(opis.full_name like ? or opis.barcode like ? or opis.group_code like ? " +
                    "or items.other_codes like ? or items.adg_code like ? " +
                    "or exists (select 1 from barcodes_V bv where bv.ID = opis.item_id and bv.barcode like ?))"
            }
            val prm = ArrayList<Any?>()
            // Six copies per word match the six markers in each group, appended word by word in
            // the same order as the groups.
            words.forEach { w -> val lk = "%${likeEscape(w)}%"; repeat(6) { prm.add(lk) } }
            // Results are capped at 100 rows ordered by name. locationId is prepended because its
            // marker comes before cond.
            c.query(
                "select top 100 $opisCols where opis.location_id = ? and $cond order by opis.full_name",
                listOf(locationId) + prm,
            ) { rs -> opisRow(rs) }
        }

    // Adds delta to the counted quantity; while the line is still uncounted its stock quantity
    // is refreshed from nal. The counted total may not become negative.
    override suspend fun addCount(locationId: Int, target: CountTarget, delta: BigDecimal): OpisRow =
        db.transaction { c ->
            val opisId: Long = when (target) {
                is CountTarget.Row -> target.opisId
                is CountTarget.NewItem -> opisLineFor(c, locationId, target.itemId)
            }
            // updlock with rowlock holds the opis row within the transaction, so a parallel count
            // on the same line waits for this increment instead of reading the old value. A
            // missing row throws an Other error naming the ID.
            val cur = c.query(
                "select item_id, opis_quant, nal_quant from opis with (updlock, rowlock) where ID = ?",
                listOf(opisId),
            ) { rs -> CountCursor(rs.getInt(1), rs.getBigDecimal(2) ?: BigDecimal.ZERO, rs.getBigDecimal(3) ?: BigDecimal.ZERO) }
                .firstOrNull() ?: throw DsException(DsException.Kind.Other, "opis $opisId")
            // The refreshed sum covers every nal row of the item at this location, across all
            // lots. compareTo is used, so 5.00 and 5 count as equal and no update is issued for
            // them.
            if (cur.counted.signum() == 0) {
                val relevant = c.query(
                    "select isnull(sum(quant), 0) from nal where location_id = ? and item_id = ?",
                    listOf(locationId, cur.itemId),
                ) { rs -> rs.getBigDecimal(1) ?: BigDecimal.ZERO }.first()
                if (relevant.compareTo(cur.remaining) != 0)
                    c.update("update opis set nal_quant = ? where ID = ?", listOf(relevant, opisId))
            }
            // For example, counted 3 with delta -1.123456 gives 1.876544, rounded half-up to
            // 1.87654.
            val quant = cur.counted.add(delta).setScale(5, RoundingMode.HALF_UP)
            // The check runs before the opis_quant update. For example, counted 2 with delta -3
            // gives -1 and throws Negative.
            if (quant.signum() < 0) throw DsException(DsException.Kind.Negative)
            c.update("update opis set opis_quant = ? where ID = ?", listOf(quant, opisId))
            // The row is read back after the update, so the result carries both stored quantities
            // and the pack size from items.
            c.query("select $opisCols where opis.ID = ?", listOf(opisId)) { rs -> opisRow(rs) }.first()
        }

    // Reuses the first opis line of the item at the location, otherwise inserts one from the item card.
    private fun opisLineFor(c: Connection, locationId: Int, itemId: Int): Long {
        // updlock with holdlock also locks the key range when no row exists yet. A concurrent call
        // for the same item and location therefore waits on this range instead of finding it empty
        // at the same moment.
        c.query(
            "select top 1 ID from opis with (updlock, holdlock) where location_id = ? and item_id = ? order by ID",
            listOf(locationId, itemId)) { rs -> rs.getLong(1) }.firstOrNull()?.let { return it }
        // The insert copies the name, the barcode cut to 15 characters, the group code and prices
        // from the items row, with both quantities at zero. If the item ID does not exist, the
        // insert-select adds nothing and scope_identity is null. getLong then gives 0, takeIf
        // rejects it, and the item error is thrown.
        return c.batchFirst(
            "set nocount on;" +
                " insert into opis (item_id, barcode, group_code, full_name, nal_quant, opis_quant," +
                " mid, location_id, cost, price_ret)" +
                " select ID, left(barcode, 15), group_code, name, 0, 0, 0, ?, last_price_in, price_ret" +
                " from items where ID = ?;" +
                " select cast(scope_identity() as bigint)",
            listOf(locationId, itemId),
        ) { it.getLong(1) }?.takeIf { it > 0 } ?: throw DsException(DsException.Kind.Other, "item $itemId")
    }

    // === Receipts =============================================

    override suspend fun suppliers(words: List<String>): List<Supplier> =
        db.use { c ->
            val cond = words.joinToString("") { " and (name like ? or tel_fax like ? or address like ?)" }
            // Each word adds a group that requires it in name, tel_fax or address. Because cond
            // starts with and, the SQL puts where 1 = 1 in front of it. With no words cond is
            // empty and the first 50 partners by name are returned.
            val prm = ArrayList<Any?>()
            // Three copies of the pattern per word match the three markers in its group.
            words.forEach { w -> val lk = "%${likeEscape(w)}%"; prm.addAll(listOf(lk, lk, lk)) }
            // The extra filter goes before cond and has no markers of its own, so the same prm
            // fits both variants unchanged.
            fun run(extra: String): List<Supplier> =
                c.query(
                    "select top 50 ID, name, tel_fax, address from partners where 1 = 1$extra$cond order by name",
                    prm,
                ) { rs ->
                    Supplier(
                        rs.getInt(1), rs.getString(2) ?: "",
                        rs.getString(3)?.trim()?.ifEmpty { null },
                        rs.getString(4)?.trim()?.ifEmpty { null },
                    )
                }
            // When the supplier filter fails, all partners are searched.
            try {
                // Only an SQLException triggers the unfiltered retry. An empty supplier list is
                // returned as it is.
                run(" and type_supplier = 1")
            } catch (_: SQLException) {
                run("")
            }
        }

    override suspend fun inPricing(locationId: Int): InPricing =
        db.use { c -> inVat(c, locationId) }

    // Company VAT settings combined with the location's pricing defaults.
    private fun inVat(c: Connection, locationId: Int): InPricing {
        // Only the first companies row is read. Without one, the pair becomes false and 0.
        val vat = c.query("select top 1 isnull(vat_payer, 0), isnull(default_vat, 0) from companies") { rs ->
            rs.getBoolean(1) to rs.getInt(2)
        }.firstOrNull() ?: (false to 0)
        // isnull supplies -2 for a missing rounding and zero for missing markups.
        c.query(
            "select isnull(rounding, -2), isnull(default_ret_nac, 0), isnull(default_ws_nac, 0) from locations where ID = ?",
            listOf(locationId),
        ) { rs -> InPricing(vat.first, rs.getInt(1), rs.getBigDecimal(2) ?: BigDecimal.ZERO, rs.getBigDecimal(3) ?: BigDecimal.ZERO, vat.second) }
            .firstOrNull()?.let { return it }
        // An unknown location gets the same defaults as the isnull fallbacks above.
        return InPricing(vat.first, -2, BigDecimal.ZERO, BigDecimal.ZERO, vat.second)
    }

    /**
     * Maps a row of inDocCols by position: column 7 is the partner name, 8 the line count and 6
     * summ_cost, which becomes total. Any change to the column list in inDocCols must be matched
     * here.
     */
    internal fun inDoc(rs: ResultSet) = InDoc(
        id = rs.getLong(1),
        number = rs.getString(2)?.trim() ?: "",
        date = rs.getString(3)?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
        supplier = rs.getString(7) ?: "",
        invoice = rs.getString(4)?.trim()?.ifEmpty { null },
        closed = rs.getBoolean(5),
        total = rs.getBigDecimal(6) ?: BigDecimal.ZERO,
        lines = rs.getInt(8),
        vat = rs.getInt(9),
        vatIncluded = rs.getBoolean(10),
    )

    /**
     * Shared read-back for createInDoc and addInLine. Both call it with their transaction's
     * connection, so it sees the row they have just written.
     */
    private fun inDocById(c: Connection, id: Long): InDoc =
        c.query(inDocCols + "where o.ID = ?", listOf(id)) { rs -> inDoc(rs) }.firstOrNull()
            ?: throw DsException(DsException.Kind.Other, "order $id")

    /**
     * days is negated for dateadd. For example, days 7 keeps orders dated from seven days before
     * today onward, limited to trans 'M' at the location, newest ID first.
     */
    override suspend fun inDocs(locationId: Int, days: Int): List<InDoc> =
        db.use { c ->
            c.query(
                inDocCols +
                    "where o.trans = 'M' and o.location_id = ? and o.order_date >= dateadd(day, ?, cast(getdate() as date)) " +
                    "order by o.ID desc",
                listOf(locationId, -days),
            ) { rs -> inDoc(rs) }
        }

    // The document number continues the location's last receipt number; the payment date
    // follows the supplier's payment delay.
    override suspend fun createInDoc(
        locationId: Int, supplierId: Int, invoice: String?, comment: String?, vat: Int, vatIncluded: Boolean,
    ): InDoc =
        db.transaction { c ->
            val last = c.query(
                "select top 1 ordnum from orders with (updlock, holdlock) " +
                    "where ID = (select max(ID) from orders where trans = 'M' and location_id = ?)",
                listOf(locationId),
            ) { rs -> rs.getString(1) }.firstOrNull()
            // The ordnum query above locks the location's newest 'M' order within the transaction,
            // so concurrent creations at that location read the last number one after another. An
            // unknown supplier or a null pay_delay_days gives 0 days.
            val days = c.query("select isnull(pay_delay_days, 0) from partners where ID = ?", listOf(supplierId)) { rs -> rs.getInt(1) }
                .firstOrNull() ?: 0
            // days is bound three times: as pay_days, in the case test and in dateadd. With 0 days
            // payment_date stays null, and with 30 it is today plus 30. invoice and comment are
            // cut to 50 and 300 characters, and nextNumber turns the last ordnum into the new one.
            val id = c.batchFirst(
                "set nocount on;" +
                    " insert into orders (trans, location_id, partner_id, order_date, reg_time, reg_user," +
                    " ordnum, sf, comment, vat, pay_days, payment_date, oorder, vat_incl, barter, returned, closed)" +
                    " values ('M', ?, ?, cast(getdate() as date), getdate(), ?, ?, ?, ?, ?, ?," +
                    " case when ? > 0 then dateadd(day, ?, cast(getdate() as date)) end, 0, ?, 0, 0, 0);" +
                    " select cast(scope_identity() as bigint)",
                listOf(
                    locationId, supplierId, user, nextNumber(last), invoice?.take(50), comment?.take(300),
                    vat, days, days, days, vatIncluded,
                ),
            ) { it.getLong(1) } ?: throw DsException(DsException.Kind.Other, "orders")
            // The new receipt is read back through inDocCols, so it carries the supplier name and
            // a line count of zero.
            inDocById(c, id)
        }

    /**
     * Lines come newest first. The items_fn full name is preferred over items.name, and missing
     * prices and pack size read as 0.
     */
    override suspend fun inLines(orderId: Long): List<InLine> =
        db.use { c ->
            c.query(
                "select s.ID, isnull(f.full_name, i.name), s.barcode, s.quant, isnull(i.quant_in_pack, 0)," +
                    " isnull(s.price_inv, 0), isnull(s.price_ret, 0), s.lot, s.exp_date" +
                    " from stocks s left join items_fn f on f.ID = s.item_id" +
                    " left join items i on i.ID = s.item_id where s.order_id = ? order by s.ID desc",
                listOf(orderId),
            ) { rs ->
                InLine(
                    id = rs.getLong(1), name = rs.getString(2) ?: "", barcode = rs.getString(3),
                    quant = rs.getBigDecimal(4) ?: BigDecimal.ZERO, inPack = rs.getInt(5),
                    priceInv = rs.getBigDecimal(6) ?: BigDecimal.ZERO,
                    priceRet = rs.getBigDecimal(7) ?: BigDecimal.ZERO,
                    lot = rs.getString(8)?.trim()?.ifEmpty { null },
                    expiry = rs.getString(9)?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
                )
            }
        }

    override suspend fun searchItems(words: List<String>): List<ItemInfo> =
        db.use { c ->
            if (words.isEmpty()) return@use emptyList()
            // The name test goes through isnull, so items without an items_fn row are searched by
            // their own name.
            val cond = words.joinToString(" and ") {
                "(isnull(f.full_name, i.name) like ? or i.barcode like ? or i.group_code like ? or i.other_codes like ?" +
                    " or exists (select 1 from barcodes_V bv where bv.ID = i.ID and bv.barcode like ?))"
            }
            val prm = ArrayList<Any?>()
            // Five copies per word match the five markers in each group.
            words.forEach { w -> val lk = "%${likeEscape(w)}%"; repeat(5) { prm.add(lk) } }
            // order by 2 sorts by the second selected column, the display name. The result is
            // capped at 50 rows.
            c.query(
                "select top 50 i.ID, isnull(f.full_name, i.name), i.barcode," +
                    " isnull(i.quant_in_pack, 0) from items i left join items_fn f on f.ID = i.ID" +
                    " where $cond order by 2",
                prm,
            ) { rs ->
                ItemInfo(rs.getInt(1), rs.getString(2) ?: "", rs.getString(3), rs.getInt(4))
            }
        }

    // Item card plus the prices of its latest non-returned receipt at the location.
    override suspend fun inItem(itemId: Int, locationId: Int): InItem =
        db.use { c ->
            val last = c.query(
                "select top 1 s.price_inv, s.price_ret, s.price_ws from stocks s inner join orders o on s.order_id = o.ID" +
                    " where o.trans = 'M' and isnull(o.returned, 0) = 0 and o.location_id = ? and s.item_id = ?" +
                    " order by o.order_date desc, s.ID desc",
                listOf(locationId, itemId),
            ) { rs -> listOf(rs.getBigDecimal(1), rs.getBigDecimal(2), rs.getBigDecimal(3)) }.firstOrNull()
            // last holds the invoice, retail and wholesale price of the newest matching line, by
            // order date and then line ID, or null if the item was never received here. Its
            // entries can be null too. An unknown item ID still throws even when prices were
            // found.
            c.query(
                "select i.ID, isnull(f.full_name, i.name), i.barcode, isnull(i.quant_in_pack, 0), isnull(i.vat, 0)," +
                    " isnull(i.nac_ret, 0), isnull(i.nac_ws, 0), isnull(i.price_ret, 0), isnull(i.price1, 0)" +
                    " from items i left join items_fn f on f.ID = i.ID where i.ID = ?",
                listOf(itemId),
            ) { rs ->
                InItem(
                    id = rs.getInt(1), name = rs.getString(2) ?: "", barcode = rs.getString(3),
                    inPack = rs.getInt(4), vat = rs.getBigDecimal(5) ?: BigDecimal.ZERO,
                    nacRet = rs.getBigDecimal(6) ?: BigDecimal.ZERO,
                    nacWs = rs.getBigDecimal(7) ?: BigDecimal.ZERO,
                    priceRet = rs.getBigDecimal(8) ?: BigDecimal.ZERO,
                    priceWs = rs.getBigDecimal(9) ?: BigDecimal.ZERO,
                    lastPriceInv = last?.get(0), lastPriceRet = last?.get(1), lastPriceWs = last?.get(2),
                )
            }.firstOrNull() ?: throw DsException(DsException.Kind.Other, "item $itemId")
        }

    // Adds the line to an open receipt, updates the item card prices and recalculates
    // the order totals, all in one transaction.
    override suspend fun addInLine(line: NewInLine, locationId: Int): InDoc =
        db.transaction { c ->
            val open = c.query(
                "select isnull(closed, 0) from orders with (updlock) where ID = ? and trans = 'M'",
                listOf(line.orderId),
            ) { rs -> !rs.getBoolean(1) }.firstOrNull()
                ?: throw DsException(DsException.Kind.Other, "order ${line.orderId}")
            // The order row was read with updlock, so the closed check and the insert below happen
            // while that row stays locked in the transaction. A missing receipt throws Other, and
            // a closed one throws Closed.
            if (!open) throw DsException(DsException.Kind.Closed)
            // quant is rounded to five places, and quantSht is clamped to 0..32767, so 40000
            // becomes 32767. barcode and lot are cut to 15 and 30 characters.
            val lineId = c.batchFirst(
                "set nocount on;" +
                    " insert into stocks (item_id, barcode, quant, quant_sht, price_inv, cost, price_ret," +
                    " price_ws, lot, exp_date, order_id, nsh, sbs, prc, reg_time, reg_user)" +
                    " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, 0, 0, getdate(), ?);" +
                    " select cast(scope_identity() as bigint)",
                listOf(
                    line.itemId, line.barcode?.take(15), line.quant.setScale(5, RoundingMode.HALF_UP),
                    line.quantSht.coerceIn(0, 32767), line.priceInv, line.cost, line.priceRet, line.priceWs,
                    line.lot?.take(30), line.expiry, line.orderId, user,
                ),
            ) { it.getLong(1) } ?: throw DsException(DsException.Kind.Other, "stocks")
            // mid can only be set to the row's own ID once that ID is known, which takes this
            // second statement after the insert. last_price_in in the next update is always
            // overwritten with cost, even when both prices are zero.
            c.update("update stocks set mid = ID where ID = ?", listOf(lineId))
            // A changed retail price keeps the previous one in price_cur3; zero prices leave the card as is.
            c.update(
                "update items set price_cur3 = case when ? > 0 and isnull(price_ret, 0) <> ? then price_ret else price_cur3 end," +
                    " price_ret = case when ? > 0 then ? else price_ret end," +
                    " price1 = case when ? > 0 then ? else price1 end," +
                    " last_price_in = ? where ID = ?",
                listOf(line.priceRet, line.priceRet, line.priceRet, line.priceRet, line.priceWs, line.priceWs, line.cost, line.itemId),
            )
            // VAT in the totals depends on whether the company is a VAT payer.
            val vatPayer = if (inVat(c, locationId).vatPayer) 1 else 0
            // Totals are recomputed from every line of the order rather than incremented, so the
            // new line is counted once. For a VAT payer, VAT is added on top of cost: cost 100,
            // quant 2, vat 20 gives svat 40 and total 240. Otherwise VAT is extracted from cost: 2
            // × (100 − 100/1.2) ≈ 33.33, and the total stays 200.
            c.update(
                "update orders set summ_orig = t.sinv, summ_cost = t.scost, summ_price = t.sret," +
                    " summ_price1 = t.sws, summ_vat = t.svat, summ_total = t.scost + case when ? = 1 then t.svat else 0 end" +
                    " from (select isnull(sum(s.price_inv * s.quant), 0) as sinv, isnull(sum(s.cost * s.quant), 0) as scost," +
                    " isnull(sum(s.price_ret * s.quant), 0) as sret, isnull(sum(s.price_ws * s.quant), 0) as sws," +
                    " isnull(sum(case when ? = 1 then s.cost * s.quant * (isnull(i.vat, 0) * 1.0 / 100)" +
                    " else s.quant * (s.cost - s.cost / (1 + isnull(i.vat, 0) * 1.0 / 100)) end), 0) as svat" +
                    " from stocks s inner join items i on s.item_id = i.ID where s.order_id = ?) t" +
                    " where orders.ID = ?",
                listOf(vatPayer, vatPayer, line.orderId, line.orderId),
            )
            // The returned document reflects the new totals and the increased line count.
            inDocById(c, line.orderId)
        }

    // Next document number: a numeric number is incremented, otherwise its trailing digits;
    // "1" when there is no previous number.
    private fun nextNumber(last: String?): String {
        // A null, empty or blank previous number starts the sequence at 1.
        val s = last?.trim() ?: ""
        if (s.isEmpty()) return "1"
        // A fully numeric number is incremented as a Long. For example, 0099 gives 100, so leading
        // zeros are lost.
        s.toLongOrNull()?.let { return (it + 1L).toString() }
        // no trailing digits — just "1"
        val m = Regex("^(.*?)(\\d+)$").find(s) ?: return "1"
        // The lazy prefix leaves every trailing digit to the second group, so INV-009 gives INV-10
        // and A12B3 gives A12B4. A digit run too long for a Long makes toLong throw.
        return m.groupValues[1] + (m.groupValues[2].toLong() + 1L)
    }

    // ── Auxiliary ────────────────────────────────────────────────────────────────────
    // Escapes LIKE wildcards with SQL Server bracket syntax.
    private fun likeEscape(s: String): String =
        s.replace("[", "[[]").replace("%", "[%]").replace("_", "[_]")

    /**
     * The shared select list and from clause for every opis query. opisRow reads these columns by
     * name, and callers append their own where clause after them.
     */
    private val opisCols =
        "opis.ID, opis.item_id, opis.full_name, opis.barcode, opis.nal_quant, " +
            "opis.opis_quant, isnull(items.quant_in_pack, 0) as qip from opis " +
            "left join items on opis.item_id = items.ID"
    /**
     * Ends with a trailing space and no where, so callers concatenate "where ..." directly. inDoc
     * reads these columns by position.
     */
    private val inDocCols =
        "select o.ID, o.ordnum, o.order_date, o.sf, isnull(o.closed, 0), isnull(o.summ_cost, 0), " +
            "p.name, (select count(*) from stocks s where s.order_id = o.ID), " +
            "isnull(o.vat, 0), isnull(o.vat_incl, 0) from orders o " +
            "left join partners p on o.partner_id = p.ID "

    /**
     * Connection setup and account loading, reachable before any repository instance exists.
     */
    companion object {
        // Maximum number of rows returned by a stock query.
        const val STOCK_LIMIT = 300

        // The sa connection only probes access and is closed right away.
        suspend fun checkSa(config: DbConfig, password: String) {
            val probe = Db(config, SA_LOGIN, password)
            try {
                // Any failure of the trivial query propagates to the caller after finally has
                // closed the probe.
                probe.use { c -> c.query("select 1") { } }
            } finally {
                probe.close()
            }
        }

        // Connects as the user; the connection is closed again when reading the account fails.
        suspend fun login(config: DbConfig, user: String, password: String): Pair<SqlRepository, Account> {
            val db = Db(config, user, password)
            val account = try {
                // Any account rejection from readAccount surfaces here as a DsException.
                db.use { c -> readAccount(c, user) }
            } catch (e: Throwable) {
                // Throwable is caught rather than only SQLException, so a DsException from
                // readAccount also closes db before rethrowing.
                db.close()
                throw e
            }
            // On success db is kept by the returned repository and closed through its close.
            return SqlRepository(db, user) to account
        }

        // Unknown and disabled users, users without locations and users without any rights are rejected.
        private fun readAccount(c: Connection, user: String): Account {
            // select * with the column set lets optional columns be read only when present. A null
            // flag means true for stock and inventory rights and false for every other flag. Only
            // the first row for the user name is used.
            val u = c.query("select * from users where ds_username = ?", listOf(user)) { rs ->
                val cols = rs.columns()
                UserRow(
                    rights = UserRights(stock = rs.flag(cols, "rep_nal") ?: true, inventory = rs.flag(cols, "rep_inv") ?: true),
                    inRights = InRights(
                        stockIn = rs.flag(cols, "s_in") == true,
                        readOnly = rs.flag(cols, "in_ro") == true,
                    ),
                    disabled = rs.flag(cols, "disabled") == true,
                    progSet = rs.flag(cols, "s_prog_set") == true,
                    locationId = if ("location_id" in cols) rs.getInt("location_id").takeIf { !rs.wasNull() } else null,
                )
            }.firstOrNull() ?: throw DsException(DsException.Kind.UnknownUser)
            // The disabled check comes before any location query.
            if (u.disabled) throw DsException(DsException.Kind.Disabled)
            // Which locations are used depends on s_prog_set and the user's location_id, which is
            // null when that column is missing or empty.
            val locations = readLocations(c, user, u.progSet, u.locationId)
            if (locations.isEmpty()) throw DsException(DsException.Kind.NoLocations)
            // Per-location stock-in rights are loaded even when the user-level flags already grant
            // access, because Account receives both.
            val perLocIn = readInRights(c, user)
            val account = Account(user, u.rights, locations, u.inRights, perLocIn)
            // A user passes with stock or inventory set, or when canStockIn holds for at least one
            // listed location. Otherwise NoRights is thrown.
            val anyIn = u.rights.stock || u.rights.inventory ||
                locations.any { account.canStockIn(it.id) }
            if (!anyIn) throw DsException(DsException.Kind.NoRights)
            return account
        }

        // Stock-in rights per location from user_locations; a failing query or a missing
        // s_in column gives no per-location rights.
        private fun readInRights(c: Connection, user: String): Map<Int, InRights> =
            try {
                // Rows become location-to-rights pairs. When s_in is missing, every row maps to
                // null and the map ends up empty. A location listed twice keeps its last row, as
                // toMap does.
                c.query(
                    "select * from user_locations where ds_username = ?",
                    listOf(user),
                ) { rs ->
                    val cols = rs.columns()
                    if ("s_in" !in cols) null
                    else rs.getInt("location_id") to InRights(
                        stockIn = rs.flag(cols, "s_in") == true,
                        readOnly = rs.flag(cols, "in_ro") == true,
                    )
                }.filterNotNull().toMap()
            } catch (_: SQLException) {
                // Only an SQLException is absorbed here. Other exceptions still end the login.
                emptyMap()
            }

        // Locations bound in user_locations first, then the user's own location,
        // otherwise all non-virtual locations (`default_` marks the default one).
        private fun readLocations(
            c: Connection,
            user: String,
            progSet: Boolean,
            location: Int?,
        ): List<Location> {
            val bound = try {
                // A failing query is treated like having no bindings and falls through to the
                // other sources.
                c.query(
                    "select l.ID, l.location_name from user_locations ul join locations l" +
                        " on l.ID = ul.location_id where ul.ds_username = ? order by l.location_name",
                    listOf(user),
                ) { rs -> Location(rs.getInt(1), rs.getString(2) ?: "") }
            } catch (_: SQLException) {
                emptyList()
            }
            // Bound locations are ordered by name and all carry the Location default for the third
            // argument.
            if (bound.isNotEmpty()) return bound
            // progSet must be true for location_id to count. The location is returned with the
            // third argument true. An ID matching no row gives an empty list, which readAccount
            // turns into NoLocations.
            if (progSet && location != null)
                return c.query("select ID, location_name from locations where ID = ?", listOf(location)) { rs ->
                    Location(rs.getInt(1), rs.getString(2) ?: "", true)
                }
            // default_ is read through the column set, so a missing column leaves every location
            // with false.
            return c.query("select * from locations where virtual = 0 order by location_name") { rs ->
                val cols = rs.columns()
                Location(rs.getInt("ID"), rs.getString("location_name") ?: "", rs.flag(cols, "default_") == true)
            }
        }
    }
}
