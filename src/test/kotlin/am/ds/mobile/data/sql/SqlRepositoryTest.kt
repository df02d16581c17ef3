/*
 * Tests login and stock queries of SqlRepository against a TestDb server. Each test inserts its
 * own locations, users, items and stock rows, logs in, and checks the account or the rows a query
 * returns. failKind runs a call and returns the Kind of the DsException it ended with, or null if
 * nothing was thrown; tests that query stock close their repository themselves.
 */
package am.ds.mobile.data.sql

import am.ds.mobile.TestDb
import am.ds.mobile.data.DsException
import am.ds.mobile.data.Gs1
import am.ds.mobile.data.ItemField
import am.ds.mobile.data.StockQuery
import am.ds.mobile.data.UserRights
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal
import java.time.LocalDate

/** The kind of the DsException that [block] ends with. */
internal fun failKind(block: suspend () -> Unit): DsException.Kind? =
    (runBlocking { runCatching { block() }.exceptionOrNull() } as? DsException)?.kind

/** Login and stock jobs through SqlRepository and jTDS to the database stand-in. */
class SqlRepositoryTest {
    private val db = TestDb()

    @After
    fun close() = db.close()

    /**
     * Login returns a repository and an account; the repository is closed at once because only the
     * account is checked.
     */
    private fun login(user: String, password: String) =
        runBlocking { SqlRepository.login(db.config, user, password) }.also { it.first.close() }.second

    @Test
    fun loginGivesAccountWithLocationsAndRights() {
        db.location(1, "Main")
        db.location(2, "Annex")
        // Van is virtual and not the default.
        db.sql("insert into locations (ID, location_name, virtual, default_) values (3, 'Van', 1, 0)")
        db.sql("update locations set default_ = 1 where ID = 1")
        db.user("anna", "pw")
        // Annex, then Main by name; Van is left out as virtual, and Main carries the default mark.
        val account = login("anna", "pw")
        // Without bound locations every non-virtual one is listed, by name, with the default marked.
        assertEquals(listOf("Annex" to false, "Main" to true), account.locations.map { it.name to it.isDefault })
        // rep_nal and rep_inv set to 1 by db.user give both rights.
        assertEquals(UserRights(stock = true, inventory = true), account.rights)
        // db.user sets s_in, so stock-in is allowed at any listed location.
        assertTrue(account.canStockIn(2))
    }

    @Test
    fun loginRefusals() {
        db.user("anna", "pw")
        // The password is right, but with no location at all the login fails.
        assertEquals(DsException.Kind.NoLocations, failKind { login("anna", "pw") })
        db.location(1, "Main")
        // A wrong password gives WrongLogin.
        assertEquals(DsException.Kind.WrongLogin, failKind { login("anna", "bad") })
        db.server.addLogin("ghost", "pw")
        // A database login without a users row gives UnknownUser.
        assertEquals(DsException.Kind.UnknownUser, failKind { login("ghost", "pw") })
        db.user("dis", "pw")
        db.sql("update users set disabled = 1 where ds_username = 'dis'")
        assertEquals(DsException.Kind.Disabled, failKind { login("dis", "pw") })
        db.user("none", "pw", stockIn = false)
        db.sql("update users set rep_nal = 0, rep_inv = 0 where ds_username = 'none'")
        // Stock, stocktake and stock-in rights all 0 give NoRights.
        assertEquals(DsException.Kind.NoRights, failKind { login("none", "pw") })
    }

    /** Bound locations replace the list, and their s_in/in_ro decide stock-in; they alone can grant entry. */
    @Test
    fun perLocationStockInRights() {
        db.location(1, "Main")
        db.location(2, "Annex")
        db.location(3, "Store")
        db.user("bob", "pw", stockIn = false)
        db.sql("update users set rep_nal = 0, rep_inv = 0 where ds_username = 'bob'")
        // Location 3 is not bound, and location 2 has in_ro = 1.
        db.sql("insert into user_locations (ds_username, location_id, s_in, in_ro) values ('bob', 1, 1, 0), ('bob', 2, 1, 1)")
        val account = login("bob", "pw")
        // Only the bound locations, by name: Annex, then Main.
        assertEquals(listOf(2, 1), account.locations.map { it.id })
        assertTrue(account.canStockIn(1))
        // in_ro at Annex takes away stock-in, though s_in is 1 there.
        assertFalse(account.canStockIn(2))
    }

    @Test
    fun checkSa() {
        // A wrong sa password fails with WrongLogin; the right one returns without throwing.
        assertEquals(DsException.Kind.WrongLogin, failKind { SqlRepository.checkSa(db.config, "nope") })
        runBlocking { SqlRepository.checkSa(db.config, "sa") }
    }

    @Test
    fun stockSearchByWords() {
        db.location(1, "Main")
        db.user("anna", "pw")
        db.item(1, "Aspirin 500", "111", inPack = 10)
        db.item(2, "Aspirin 100", "222")
        db.item(3, "Paracetamol 500", "333")
        db.nal(1, 1, "Aspirin 500", 3, "L1", "2027-05-01")
        db.nal(1, 1, "Aspirin 500", 2, "L2", "2026-01-31")
        db.nal(2, 1, "Aspirin 100", 4)
        db.nal(3, 1, "Paracetamol 500", 4)
        val repo = db.session("anna", "pw", 1).repo
        // Both words must match, so only Aspirin 500 is left.
        val rows = runBlocking { repo.stock(StockQuery(listOf(1), listOf("asp", "500"), byLot = false)) }.rows
        assertEquals(1, rows.size)
        with(rows[0]) {
            assertEquals(listOf(1, "111", 1, 10), listOf(itemId, barcode, locationCount, inPack))
            // The two lots add up: 3 + 2 = 5.
            assertEquals(0, quant.compareTo(BigDecimal(5)))
            // The earliest expiry of the item's lots is reported.
            assertEquals(LocalDate.of(2026, 1, 31), expiry)
        }
        repo.close()
    }

    /** By lot, over several locations, with an item filter, zero sums dropped, LIKE wildcards taken literally. */
    @Test
    fun stockQueryRules() {
        db.location(1, "Main")
        db.location(2, "Annex")
        db.user("anna", "pw")
        db.item(1, "Glucose 5%", "111")
        db.item(2, "Glucose 50", "222")
        db.nal(1, 1, "Glucose 5%", 3, "L1", "2027-05-01")
        db.nal(1, 2, "Glucose 5%", 2, "L1", "2027-05-01")
        db.nal(2, 2, "Glucose 50", 4, "L9")
        // 4 and -4 of lot L9 sum to zero, so that lot disappears.
        db.nal(2, 2, "Glucose 50", -4, "L9")
        db.nal(2, 2, "Glucose 50", 1, "L8")
        val repo = db.session("anna", "pw", 1).repo
        fun stock(q: StockQuery) = runBlocking { repo.stock(q) }.rows
        val lots = stock(StockQuery(listOf(1, 2), byLot = true))
        // One row per item, lot and location, ordered by name, lot and location name.
        assertEquals(
            listOf("Glucose 5%|L1|Annex|2", "Glucose 5%|L1|Main|3", "Glucose 50|L8|Annex|1"),
            lots.map { "${it.name}|${it.lot}|${it.locationName}|${it.quant.toInt()}" },
        )
        val all = stock(StockQuery(listOf(1, 2), byLot = false))
        // Glucose 5% is held at two locations, Glucose 50 at one.
        assertEquals(listOf(2, 1), all.map { it.locationCount })
        assertEquals(listOf(2), stock(StockQuery(listOf(1, 2), itemIds = listOf(2), byLot = false)).map { it.itemId })
        // An empty item filter gives no rows, not every item.
        assertEquals(emptyList<Any>(), stock(StockQuery(listOf(1, 2), itemIds = emptyList(), byLot = false)))
        // "5%" is matched as text: as a wildcard it would also match "Glucose 50".
        assertEquals(listOf(1), stock(StockQuery(listOf(1, 2), listOf("5%"), byLot = false)).map { it.itemId })
        // Only location 1 is searched, where only Glucose 5% is held.
        assertEquals(listOf(1), stock(StockQuery(listOf(1), listOf("Glu"), byLot = false)).map { it.itemId })
        repo.close()
    }

    @Test
    fun stockCutAt300Rows() {
        db.location(1, "Main")
        db.user("anna", "pw")
        // 301 items, each with 1 in stock at location 1.
        db.sql("insert into items (ID, name) select x, 'Item ' || x from system_range(1, 301)")
        db.sql("insert into nal (item_id, location_id, full_name, quant) select ID, 1, name, 1 from items")
        val repo = db.session("anna", "pw", 1).repo
        val cut = runBlocking { repo.stock(StockQuery(listOf(1), byLot = false)) }
        // More than 300 rows exist, so 300 are returned and marked cut.
        assertEquals(300 to true, cut.rows.size to cut.truncated)
        db.sql("delete from nal where item_id = 301")
        val full = runBlocking { repo.stock(StockQuery(listOf(1), byLot = false)) }
        // Exactly 300 rows fit, so none are marked cut.
        assertEquals(300 to false, full.rows.size to full.truncated)
        repo.close()
    }

    /** A GS1 GTIN finds the EAN-13 card code, a UPC-A scan the leading-zero extra code. */
    @Test
    fun itemIdsByCode() {
        db.location(1, "Main")
        db.user("anna", "pw")
        db.item(1, "Aspirin", "4600000000015")
        db.item(2, "Gauze", "777")
        db.sql("insert into barcodes (item_id, barcode) values (2, '0123456789012')")
        val repo = db.session("anna", "pw", 1).repo
        fun ids(code: String) = runBlocking { repo.itemIdsByCode(Gs1.parse(code)) }
        // The 14-digit GTIN 04600000000015 finds the 13-digit card code without its leading zero.
        assertEquals(listOf(1), ids("(01)04600000000015(17)271231(10)L1"))
        // The 12-digit scan finds the extra code with a zero in front.
        assertEquals(listOf(2), ids("123456789012"))
        assertEquals(emptyList<Int>(), ids("999"))
        repo.close()
    }

    @Test
    fun itemDetails() {
        db.location(1, "Main")
        db.user("anna", "pw")
        db.sql("insert into producers (ID, full_name) values (7, 'Acme')")
        db.item(1, "Aspirin", "B", inPack = 10)
        db.sql("update items set adg_code = 'N02', quant_in_box = 12.500, description1 = 'Tablets' where ID = 1")
        db.sql("insert into barcodes (item_id, barcode) values (1, 'C'), (1, 'A'), (1, 'B')")
        db.nal(1, 1, "Aspirin", 3, "L1", "2027-05-01", producer = "Bayer")
        db.item(2, "Gauze", null)
        db.sql("update items set producer_id = 7 where ID = 2")
        val repo = db.session("anna", "pw", 1).repo
        val d = runBlocking { repo.itemDetails(1, listOf(1)) }
        // The card barcode B comes first, then A and C; the extra B is not listed twice.
        assertEquals(listOf("B", "A", "C"), d.barcodes)
        // The producer from stock takes the place it has on a card.
        assertEquals(
            listOf(ItemField.AtgCode to "N02", ItemField.Producer to "Bayer", ItemField.InPack to "10", ItemField.InBox to "12.5", ItemField.Description to "Tablets"),
            d.fields,
        )
        assertEquals(listOf("L1"), d.stock.map { it.lot })
        // Item 2 gets Acme through producer_id, and its pack size of 1 is still listed.
        assertEquals(listOf(ItemField.Producer to "Acme", ItemField.InPack to "1"), runBlocking { repo.itemDetails(2, listOf(1)) }.fields)
        // An unknown item fails with Other.
        assertEquals(DsException.Kind.Other, failKind { repo.itemDetails(99, listOf(1)) })
        repo.close()
    }
}
