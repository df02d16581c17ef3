/*
 * Robolectric tests drive StockInScreen for location 1 over TestDb data inserted directly with
 * SQL. Each test fills orders, partners, items and stocks first, then calls show, which sets the
 * session and the content. Tests open a document by clicking its number and waiting for the
 * header, then enter lines through the scan field or app.keyboardScans. The resulting rows are
 * read back with rows. The tests check which receipts the list shows, what the new-document dialog
 * stores, how scanned codes prefill the entry form, and which field errors or closed documents
 * stop a line from being written.
 */
package am.ds.mobile.ui

import am.ds.mobile.DsApp
import am.ds.mobile.FreshAppRule
import am.ds.mobile.R
import am.ds.mobile.TestDb
import am.ds.mobile.waitFor
import am.ds.mobile.waitForText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** Stock-in: receipts, the new-document dialog and line entry on the database stand-in. */
@RunWith(RobolectricTestRunner::class)
class StockInScreenTest {
    @get:Rule(order = 0)
    val fresh = FreshAppRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<DsApp>()
    private val db = TestDb()
    /**
     * Taken once per test, so document dates and the list's age window are computed against the
     * same day.
     */
    private val today = LocalDate.now()

    @Before
    fun setUp() {
        db.location(1, "Main")
        db.location(2, "Depot")
        db.user("anna", "pw")
    }

    @After
    fun tearDown() = db.close()

    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Data must be inserted before this, since the screen loads when the content is set.
     */
    private fun show() {
        app.session.value = db.session("anna", "pw", 1)
        compose.setContent { DsTheme { StockInScreen(app.session.value!!) } }
    }

    /** A receipt (or another document) inserted directly; the stand-in gives it the next ID. */
    private fun doc(number: String, date: LocalDate = today, location: Int = 1, trans: String = "M", closed: Boolean = false) =
        db.sql(
            "insert into orders (trans, location_id, order_date, ordnum, vat, vat_incl, closed) values (?, ?, ?, ?, 0, 0, ?)",
            trans, location, date, number, closed,
        )

    /**
     * Returns every row of the query as a list of column values in column order, so whole rows can
     * be compared with assertEquals.
     */
    private fun rows(sql: String): List<List<Any?>> =
        db.server.jdbc().use { c ->
            c.createStatement().use { st ->
                st.executeQuery(sql).use { rs ->
                    buildList { while (rs.next()) add((1..rs.metaData.columnCount).map { rs.getObject(it) }) }
                }
            }
        }

    /** The text field labelled [label]. */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    private fun scanField() = field(str(R.string.in_scan))

    private fun openDoc(number: String) {
        compose.waitForText(number)
        compose.onNodeWithText(number).performClick()
        // The header shows the number followed by " · ". Its appearance shows the document itself
        // is open, not just the list.
        compose.waitFor { compose.onAllNodes(hasText("$number · ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The entry form scrolls: the register button may sit below the window. */
    private fun add() = compose.onNodeWithText(str(R.string.inv_add)).performScrollTo().performClick()

    /**
     * Compares the vertical position of two list entries to check their order.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun listShowsRecentReceiptsAndNewDocumentHeadsIt() {
        // Only partners with type_supplier 1 are offered in the new-document dialog, so Zeta
        // Client never appears.
        db.sql("insert into partners (ID, name, type_supplier) values (1, 'Acme Pharma', 1), (2, 'Berta Trade', 1), (3, 'Zeta Client', 0)")
        // From these five documents the list shows 41 (today) and 35 (7 days old). It hides 30 (8
        // days old), 77 (location 2) and 55 (trans S).
        doc("30", today.minusDays(8))
        doc("35", today.minusDays(7))
        doc("41")
        doc("77", location = 2)
        doc("55", trans = "S")
        show()

        compose.waitForText("41")
        compose.onNodeWithText("35").assertExists()
        listOf("30", "77", "55").forEach { compose.onNodeWithText(it).assertDoesNotExist() }

        compose.onNodeWithText(str(R.string.in_new)).performClick()
        compose.waitForText("Berta Trade")
        compose.onNodeWithText("Zeta Client").assertDoesNotExist()
        field(str(R.string.in_supplier_search)).performTextInput("acme")
        // The search waits for typing to pause: let the paused main clock pass the delay.
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitFor { compose.onAllNodes(hasText("Berta Trade")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Acme Pharma").performClick()
        compose.waitForText(str(R.string.in_supplier_selected, "Acme Pharma"))
        compose.onNodeWithText(str(R.string.in_vat, 20)).performClick()
        field(str(R.string.in_invoice_no)).performTextInput("INV-9")
        // The new receipt gets number 42, one past 41. The invoice number is stored in the sf
        // column.
        compose.onNodeWithText(str(R.string.in_create)).performClick()

        // Created and opened: the header names it, and lines can be scanned in.
        compose.waitForText("42 · ", substring = true)
        // The scan field appears once the new document is open.
        scanField().assertExists()
        assertEquals(
            listOf(listOf(1, 1, 20, "INV-9", "M")),
            rows("select location_id, partner_id, vat, sf, trans from orders where ordnum = '42'"),
        )

        compose.onNodeWithContentDescription(str(R.string.back)).performClick()
        compose.waitForText("42")
        compose.waitForText("41")
        // The new receipt is listed above the older one.
        assertTrue(top("42") < top("41"))
    }

    @Test
    fun scannedCodeOpensPrefilledEntryAndRegistersLine() {
        db.item(10, "Paracetamol 500", "4600000000015")
        // This first document has ID 1, and its stock line sets price_inv 80 for the item. The
        // entry form later offers that price in another receipt.
        doc("5", today.minusDays(30))
        db.sql("insert into stocks (order_id, item_id, quant, price_inv) values (1, 10, 3, 80)")
        doc("6")
        show()
        openDoc("6")

        // A scanner wedge types the bracketed GS1 form and an Enter into the field.
        scanField().performTextInput("(01)04600000000015(17)271231(10)LOT7\n")
        compose.waitForText("Paracetamol 500")
        field(str(R.string.in_price_inv)).assertTextContains("80")
        field(str(R.string.in_lot)).assertTextContains("LOT7")
        // The expiry field shows month and year only, while the line list shows the full date
        // 31.12.2027.
        field(str(R.string.in_exp)).assertTextContains("12.2027")
        field(str(R.string.in_packs)).performTextInput("2")
        add()

        compose.waitForText(str(R.string.in_added, "Paracetamol 500", "2"))
        compose.onNodeWithText("31.12.2027").assertExists()
        // The total is 2 packs at 80, i.e. 160. The written row belongs to order 2, the document
        // opened here.
        compose.onNodeWithText(str(R.string.in_total, "160")).assertExists()
        compose.onNodeWithText(str(R.string.in_lines, 1)).assertExists()
        assertEquals(
            listOf(listOf(2, 10, "LOT7", java.sql.Date.valueOf("2027-12-31"))),
            rows("select order_id, item_id, lot, exp_date from stocks where order_id = 2"),
        )

        // The hardware scanner sends the raw form, the lot closed by a group separator.
        app.keyboardScans.tryEmit("0104600000000015" + "10LOT8\u001D" + "17280600")
        compose.waitFor { compose.onAllNodes(hasText("LOT8")).fetchSemanticsNodes().isNotEmpty() }
        // This path fills the form with the new lot and expiry without pressing any button.
        field(str(R.string.in_exp)).assertTextContains("06.2028")
    }

    @Test
    fun nameSearchOffersMatchesAndEntryStopsOnMissingOrBadFields() {
        db.item(20, "Aspirin 100", "4600000000022")
        db.item(21, "Aspirin 500", "4600000000039")
        doc("8")
        show()
        openDoc("8")

        scanField().performTextInput("aspirin")
        // The scan field is found by its current text, since typing a name replaces its content.
        // The IME action runs the name search.
        field("aspirin").performImeAction()
        compose.waitForText("Aspirin 100")
        compose.onNodeWithText("Aspirin 500").performClick()
        compose.waitFor { compose.onAllNodes(hasText(str(R.string.in_packs))).fetchSemanticsNodes().isNotEmpty() }
        // Choosing one match closes the list and opens the entry form.
        compose.onNodeWithText("Aspirin 100").assertDoesNotExist()

        add()
        // Each add stops on the first problem found: no quantity, then no price, then a month of
        // 13 in the expiry.
        compose.waitForText(str(R.string.in_need_qty))
        field(str(R.string.in_packs)).performTextInput("1")
        add()
        compose.waitForText(str(R.string.in_need_price))
        field(str(R.string.in_price_inv)).performTextInput("5")
        field(str(R.string.in_exp)).performTextInput("13.2027")
        add()
        compose.waitForText(str(R.string.in_bad_exp))
        // None of the refused attempts wrote a stock row.
        assertEquals(emptyList<Any>(), rows("select ID from stocks"))
    }

    @Test
    fun closedDocumentTakesNoLines() {
        db.item(10, "Paracetamol 500", "4600000000015")
        doc("9", closed = true)
        doc("10")
        show()

        openDoc("9")
        compose.onNodeWithText(str(R.string.in_closed)).assertExists()
        // A closed document shows no scan field, and keyboard scans are ignored.
        scanField().assertDoesNotExist()
        app.keyboardScans.tryEmit("4600000000015")
        compose.waitForIdle()
        compose.onNodeWithText("Paracetamol 500").assertDoesNotExist()

        // Closed by someone else while the line is being entered: the database refuses it.
        compose.onNodeWithContentDescription(str(R.string.back)).performClick()
        openDoc("10")
        scanField().performTextInput("4600000000015\n")
        compose.waitForText("Paracetamol 500")
        field(str(R.string.in_packs)).performTextInput("1")
        field(str(R.string.in_price_inv)).performTextInput("5")
        // Closing the document in the database after the form is filled makes the add fail with
        // err_closed, and no stock row is written.
        db.sql("update orders set closed = 1 where ordnum = '10'")
        add()
        compose.waitForText(str(R.string.err_closed))
        assertEquals(emptyList<Any>(), rows("select ID from stocks"))
    }
}
