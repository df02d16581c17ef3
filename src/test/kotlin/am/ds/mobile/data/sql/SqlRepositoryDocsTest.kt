/*
 * Tests the stocktake (opis) and stock-in (orders) jobs of SqlRepository against a TestDb server.
 * Before every test there are locations 1 Main and 2 Annex, user anna, and item 1 Aspirin with
 * barcode 111 and 10 per pack, and a repository logged in at location 1. Tests insert rows with
 * db.sql or opis, call the repository through run, and read results either from what it returns or
 * straight from the tables with value. After closes the repository before the server.
 */
package am.ds.mobile.data.sql

import am.ds.mobile.TestDb
import am.ds.mobile.data.CountTarget
import am.ds.mobile.data.DsException
import am.ds.mobile.data.DsRepository
import am.ds.mobile.data.Gs1
import am.ds.mobile.data.InPricing
import am.ds.mobile.data.ItemInfo
import am.ds.mobile.data.NewInLine
import am.ds.mobile.data.OpisFind
import am.ds.mobile.data.OpisSummary
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.math.BigDecimal
import java.time.LocalDate

/** Stocktake and receipt jobs through SqlRepository and jTDS to the database stand-in. */
class SqlRepositoryDocsTest {
    /**
     * JUnit builds a new instance for every test, so every test gets its own server and tables.
     */
    private val db = TestDb()
    private lateinit var repo: DsRepository

    @Before
    fun open() {
        db.location(1, "Main")
        db.location(2, "Annex")
        db.user("anna", "pw")
        db.item(1, "Aspirin", "111", inPack = 10)
        // Only the repository is kept; the account and location of the session are not needed
        // here.
        repo = db.session("anna", "pw", 1).repo
    }

    @After
    fun close() {
        // The repository is closed first, while the server it is connected to is still running.
        repo.close()
        db.close()
    }

    /**
     * Runs a suspend block with repo as its receiver and waits for its result.
     */
    private fun <T> run(block: suspend DsRepository.() -> T): T = runBlocking { repo.block() }

    /** The first value of a query on the stand-in's database, bypassing the app. */
    private fun value(sql: String, vararg args: Any?): Any? = db.server.jdbc().use { c ->
        c.prepareStatement(sql).use { st ->
            args.forEachIndexed { i, a -> st.setObject(i + 1, a) }
            // Returns the first column of the first row; callers ask only for rows they inserted.
            st.executeQuery().use { rs -> rs.next(); rs.getObject(1) }
        }
    }

    /**
     * An opis line with stock and counted quantities of 0 unless given, and no group code.
     */
    private fun opis(loc: Int, item: Int?, barcode: String?, name: String, nal: Int = 0, counted: Int = 0, group: String? = null) =
        db.sql(
            "insert into opis (location_id, item_id, barcode, group_code, full_name, nal_quant, opis_quant) values (?, ?, ?, ?, ?, ?, ?)",
            loc, item, barcode, group, name, nal, counted,
        )

    /**
     * compareTo ignores scale, so "2.5" matches 2.50000 where assertEquals on BigDecimal would
     * not.
     */
    private fun assertQuant(expected: String, actual: BigDecimal) = assertEquals(0, BigDecimal(expected).compareTo(actual))

    @Test
    fun stocktakeScanCountAndSummary() {
        opis(1, 1, "111", "Aspirin", nal = 5)
        opis(1, 1, "112", "Aspirin old")
        // The cast throws if the scan does not find a line, which fails the test.
        val row = (run { findOpis(1, Gs1.parse("111")) } as OpisFind.Found).row
        val counted = run { addCount(1, CountTarget.Row(row.id), BigDecimal("2.5")) }
        assertQuant("2.5", counted.counted)
        assertEquals(row.id, counted.id)
        // Two lines, of which only the first was counted.
        assertEquals(OpisSummary(lines = 2, counted = 1), run { opisSummary(1) })
    }

    /** By line barcode, by the item's barcodes, by group code; an item without a line; an unknown code. */
    @Test
    fun findAndSearchOpis() {
        db.item(2, "Gauze", "222")
        db.sql("insert into barcodes (item_id, barcode) values (2, '223')")
        db.item(3, "Cotton", "333")
        db.item(4, "Bandage", "444", inPack = 5)
        // The same barcode at location 2 must not be found when searching location 1.
        opis(2, 1, "111", "Aspirin elsewhere")
        opis(1, 1, "111", "Aspirin")
        // Gauze's line barcode is xxx, so the scan of 223 can match only through the item's
        // barcodes table.
        opis(1, 2, "xxx", "Gauze")
        // A line without barcode, found by its group code.
        opis(1, 3, null, "Cotton", group = "G-7")
        fun find(code: String) = run { findOpis(1, Gs1.parse(code)) }
        assertEquals("Aspirin", (find("111") as OpisFind.Found).row.name)
        assertEquals("Gauze", (find("223") as OpisFind.Found).row.name)
        assertEquals("Cotton", (find("G-7") as OpisFind.Found).row.name)
        // Bandage has no line at location 1, so the result carries its card: id 4, name, barcode
        // and 5 per pack.
        assertEquals(OpisFind.NotInOpis(ItemInfo(4, "Bandage", "444", 5)), find("444"))
        assertEquals(OpisFind.NotFound, find("999"))
        assertEquals(listOf("Aspirin"), run { searchOpis(1, listOf("asp")) }.map { it.name })
        // "22" finds Gauze, although its line barcode is xxx.
        assertEquals(listOf("Gauze"), run { searchOpis(1, listOf("22")) }.map { it.name })
        // Every word must match, and the group code counts: "co" and "g-7" both fit Cotton.
        assertEquals(listOf("Cotton"), run { searchOpis(1, listOf("co", "g-7")) }.map { it.name })
        // No words give no rows, not every row.
        assertEquals(emptyList<Any>(), run { searchOpis(1, emptyList()) })
    }

    /** New lines come from the card once; a negative total is refused; nal is refreshed until counted. */
    @Test
    fun addCountRules() {
        // Item 1 has 7 in stock at location 1.
        db.nal(1, 1, "Aspirin", 7)
        // No line exists yet, so one is made from the card with name Aspirin, barcode 111 and
        // stock 7.
        val first = run { addCount(1, CountTarget.NewItem(1), BigDecimal.ONE) }
        assertEquals(listOf("Aspirin", "111"), listOf(first.name, first.barcode))
        assertQuant("7", first.nalQuant)
        // A second NewItem count finds the same line and adds to it: 1 + 0.5 = 1.5.
        val again = run { addCount(1, CountTarget.NewItem(1), BigDecimal("0.5")) }
        assertEquals(first.id, again.id)
        assertQuant("1.5", again.counted)
        // 1.5 - 2 = -0.5 would go below zero, so the count fails with Negative.
        assertEquals(DsException.Kind.Negative, failKind { repo.addCount(1, CountTarget.Row(first.id), BigDecimal(-2)) })
        // Another stock row of 2 raises item 1's stock at location 1 to 9.
        db.nal(1, 1, "Aspirin", 2)
        // 1.5 - 1.5 = 0; stock stays 7 because the line was counted when the new stock row was
        // added.
        val counted = run { addCount(1, CountTarget.Row(first.id), BigDecimal("-1.5")) }
        assertQuant("0", counted.counted)
        assertQuant("7", counted.nalQuant)
        // Back at zero the line counts as uncounted, so the next count refreshes its stock quantity.
        assertQuant("9", run { addCount(1, CountTarget.Row(first.id), BigDecimal.ONE) }.nalQuant)
        // One line, counted once more.
        assertEquals(OpisSummary(1, 1), run { opisSummary(1) })
    }

    @Test
    fun receiptCreateAddAndList() {
        // Supplier 5 with a 10-day payment delay.
        db.sql("insert into partners (ID, name, type_supplier, pay_delay_days) values (5, 'Pharma Ltd', 1, 10)")
        db.sql("update items set vat = 20 where ID = 1")
        val doc = run { createInDoc(1, 5, "INV-7", "first", 20, true) }
        // No earlier receipts at location 1, so the number is "1"; the date is today and there are
        // no lines.
        assertEquals(listOf("1", "Pharma Ltd", "INV-7", LocalDate.now(), 0), listOf(doc.number, doc.supplier, doc.invoice, doc.date, doc.lines))
        // The payment date is today plus the supplier's 10 delay days.
        assertEquals(LocalDate.now().plusDays(10), (value("select payment_date from orders where ID = ?", doc.id) as java.sql.Timestamp).toLocalDateTime().toLocalDate())
        // An 18-character barcode; the line list shows only its first 15 characters.
        val after = run { addInLine(line(doc.id, "123456789012345678"), 1) }
        assertEquals(1, after.lines)
        // 2 × 120 = 240.
        assertQuant("240", after.total)
        // The new document is among location 1's documents of the last 7 days.
        assertEquals(listOf(doc.id), run { inDocs(1, 7) }.map { it.id })
        val lines = run { inLines(doc.id) }
        assertEquals(listOf(listOf("Aspirin", "123456789012345", "L1", LocalDate.of(2027, 5, 31))), lines.map { listOf(it.name, it.barcode, it.lot, it.expiry) })
        assertQuant("2", lines[0].quant)
        assertQuant("150", lines[0].priceRet)
    }

    /**
     * A line for item 1: quantity 2, 120 in both price fields, retail 150 and wholesale 130 unless
     * given, lot L1, expiry 31 May 2027.
     */
    private fun line(orderId: Long, barcode: String? = "111", priceRet: String = "150", priceWs: String = "130") =
        NewInLine(
            orderId, 1, barcode, BigDecimal(2), 20, BigDecimal(120), BigDecimal(120), BigDecimal(priceRet), BigDecimal(priceWs),
            "L1", LocalDate.of(2027, 5, 31),
        )

    @Test
    fun suppliersWithAndWithoutTypeFilter() {
        db.sql("insert into partners (ID, name, tel_fax, type_supplier) values (1, 'Pharma', '555-10', 1), (2, 'Bank', '555-20', 0), (3, 'Meds', ' ', 1)")
        // No filter lists only suppliers, by name: Meds, then Pharma; Bank is not a supplier.
        assertEquals(listOf("Meds", "Pharma"), run { suppliers(emptyList()) }.map { it.name })
        // A phone of only a space is returned as null.
        assertEquals(null, run { suppliers(listOf("Meds")) }.single().phone)
        // "555" matches both Pharma's and Bank's phones, but only supplier 1 is listed.
        assertEquals(listOf(1), run { suppliers(listOf("555")) }.map { it.id })
        // A database without the supplier flag searches all partners.
        db.sql("alter table partners drop column type_supplier")
        // Without the column Bank is included too, ordered by name before Pharma.
        assertEquals(listOf(2, 1), run { suppliers(listOf("555")) }.map { it.id })
    }

    @Test
    fun inPricingDefaults() {
        // Location 9 has no row and no company exists: not a VAT payer, rounding -2, zero markups
        // and VAT.
        assertEquals(InPricing(false, -2, BigDecimal.ZERO, BigDecimal.ZERO, 0), run { inPricing(9) })
        db.sql("insert into companies (vat_payer, default_vat) values (1, 20)")
        db.sql("update locations set rounding = 1, default_ret_nac = 25 where ID = 2")
        val p = run { inPricing(2) }
        // VAT payer and default VAT 20 come from the company row, rounding 1 from location 2.
        assertEquals(listOf(true, 1, 20), listOf(p.vatPayer, p.rounding, p.defaultVat))
        // Location 2's retail markup is 25; the wholesale one was not set and reads 0.
        assertQuant("25", p.retNac)
        assertQuant("0", p.wsNac)
    }

    @Test
    fun documentNumberContinuesTheLocationsLast() {
        db.sql("insert into partners (ID, name) values (5, 'Pharma')")
        db.location(3, "Store")
        // Location 1's last receipt is '41', location 2's is 'A-009', and location 3 has only an
        // 'R' order.
        db.sql("insert into orders (trans, location_id, ordnum) values ('M', 1, '41'), ('M', 2, 'A-009'), ('R', 3, '77')")
        // 41 gives "42"; A-009 gives "A-10", so the digits are raised and their leading zeros
        // dropped; location 3 starts at "1", since only 'M' orders are counted.
        assertEquals(
            listOf("42", "A-10", "1"),
            listOf(1, 2, 3).map { loc -> run { createInDoc(loc, 5, null, null, 0, false) }.number },
        )
    }

    /** Card prices follow the line, the old retail price kept; totals by the VAT-payer rule; closed documents refuse lines. */
    @Test
    fun addInLineRules() {
        db.sql("insert into partners (ID, name) values (5, 'Pharma')")
        // The card starts with retail 100 and price1 80.
        db.sql("update items set vat = 20, price_ret = 100, price1 = 80 where ID = 1")
        val doc = run { createInDoc(1, 5, null, null, 20, false) }
        run { addInLine(line(doc.id), 1) }
        fun card() = listOf("price_cur3", "price_ret", "price1", "last_price_in").map {
            (value("select $it from items where ID = 1") as BigDecimal).toInt()
        }
        // After the line the old retail 100 sits in price_cur3, retail is 150, price1 is 130 and
        // the last purchase price is 120.
        assertEquals(listOf(100, 150, 130, 120), card())
        fun totals() = listOf("summ_cost", "summ_vat", "summ_total").map {
            (value("select $it from orders where ID = ?", doc.id) as BigDecimal).toInt()
        }
        // Not a VAT payer: 240 at cost and in total, and 40 = 240 × 20 / 120 of it counted as VAT.
        assertEquals(listOf(240, 40, 240), totals())
        // From now on the company is a VAT payer.
        db.sql("insert into companies (vat_payer) values (1)")
        run { addInLine(line(doc.id, priceRet = "0", priceWs = "0"), 1) }
        // Zero retail and wholesale prices leave the card as it was.
        assertEquals(listOf(100, 150, 130, 120), card())
        // Two lines cost 480; as a VAT payer the VAT is 480 × 20% = 96, added on top for 576.
        assertEquals(listOf(480, 96, 576), totals())
        db.sql("update orders set closed = 1 where ID = ?", doc.id)
        // A closed document refuses the line with Closed, and its line count stays at 2.
        assertEquals(DsException.Kind.Closed, failKind { repo.addInLine(line(doc.id), 1) })
        assertEquals(2, run { inLines(doc.id) }.size)
    }

    @Test
    fun inDocsCoverTheLastSevenDays() {
        // Rows are eight and seven days old, plus two from today at another location or of another
        // type.
        val today = LocalDate.now()
        db.sql(
            "insert into orders (trans, location_id, ordnum, order_date) values ('M', 1, 'old', ?), ('M', 1, 'week', ?), " +
                "('M', 2, 'other', ?), ('R', 1, 'sale', ?)",
            today.minusDays(8).atTime(12, 0), today.minusDays(7).atStartOfDay(), today, today,
        )
        // Seven days back from midnight keeps 'week' and drops 'old', made at noon eight days ago;
        // other locations and 'R' orders never show.
        assertEquals(listOf("week"), run { inDocs(1, 7) }.map { it.number })
        // A window of 8 days reaches 'old'.
        assertTrue(run { inDocs(1, 8) }.any { it.number == "old" })
    }
}
