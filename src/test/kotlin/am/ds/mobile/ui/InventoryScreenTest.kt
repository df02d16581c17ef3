/*
 * Robolectric tests drive InventoryScreen against a TestDb with two counted-stock lines and one
 * item without a line. Scans enter through app.keyboardScans and searches through the field with
 * the Search action. Counts go through the packs and pieces fields and the add button. Results are
 * checked twice: as text on the screen and as opis_quant read over JDBC. Each step waits with
 * untilShown, which advances the paused test clock a frame at a time until the expected text
 * appears.
 */
package am.ds.mobile.ui

import am.ds.mobile.DsApp
import am.ds.mobile.FreshAppRule
import am.ds.mobile.R
import am.ds.mobile.TestDb
import am.ds.mobile.data.CountTarget
import am.ds.mobile.data.DsException
import am.ds.mobile.waitFor
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasImeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.input.ImeAction
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.math.BigDecimal

/** The stocktake on the database stand-in: find a line, count it, see the recent list grow. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class InventoryScreenTest {
    /**
     * FreshAppRule has order 0, so it runs before the compose rule sets up the screen.
     */
    @get:Rule(order = 0)
    val fresh = FreshAppRule()

    /** Effects resume on the main thread as on a device (see StockScreenTest). */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createComposeRule(StandardTestDispatcher())

    private val app get() = ApplicationProvider.getApplicationContext<DsApp>()
    private val db = TestDb()
    /**
     * Set in setUp and used directly by subtractionBelowZeroIsRefused, which calls the repository
     * without going through the screen.
     */
    private lateinit var session: am.ds.mobile.Session

    @Before
    fun setUp() {
        db.location(1, "Main")
        db.user("anna", "pw")
        db.item(10, IBU, "4601111111111", inPack = 10)
        db.item(11, IODINE, "4602222222222")
        db.item(12, COTTON, "4603333333333")
        // Only Ibuprofen (10, stock 5) and Iodine (11, stock 2) get nal and opis rows, each with
        // opis_quant 0. Cotton wool (12) gets none, and the no-line and search tests depend on
        // that.
        for ((item, quant) in listOf(10 to 5, 11 to 2)) {
            db.sql("insert into nal (item_id, location_id, full_name, quant) select ID, 1, name, ? from items where ID = ?", quant, item)
            db.sql("insert into opis (location_id, item_id, barcode, full_name, nal_quant, opis_quant) " +
                "select 1, ID, barcode, name, ?, 0 from items where ID = ?", quant, item)
        }
        session = db.session("anna", "pw", 1)
        // The app-wide session is filled before the content is set, alongside the session passed
        // to the screen directly.
        app.session.value = session
        compose.setContent { DsTheme { InventoryScreen(session) } }
        // The summary formatted with 2 and 0 matches the two opis rows and no counted line.
        // Waiting for it means the screen has loaded before any test acts.
        untilShown(text(R.string.inv_summary, 2, 0))
    }

    @After
    fun tearDown() = db.close()

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Each round moves the test clock a frame, which runs the effects waiting on it. */
    private fun untilShown(text: String) = compose.waitFor { compose.mainClock.advanceTimeByFrame(); shown(text) }

    /**
     * tryEmit must report true, so a scan that isn't taken fails right here rather than as a later
     * timeout.
     */
    private fun scan(code: String) = assertTrue(app.keyboardScans.tryEmit(code))

    /**
     * The search field is the only node found by its Search IME action. performImeAction submits
     * the typed words as the keyboard's search key would.
     */
    private fun type(words: String) = compose.onNode(hasImeAction(ImeAction.Search)).run {
        performTextInput(words)
        performImeAction()
    }

    /**
     * The packs and pieces fields are found by their label text. An empty argument leaves that
     * field untouched before add is pressed.
     */
    private fun count(packs: String, pcs: String = "") {
        if (packs.isNotEmpty()) compose.onNode(hasSetTextAction() and hasText(text(R.string.inv_packs))).performTextInput(packs)
        if (pcs.isNotEmpty()) compose.onNode(hasSetTextAction() and hasText(text(R.string.inv_pcs))).performTextInput(pcs)
        compose.onNodeWithText(text(R.string.inv_add)).performClick()
    }

    /**
     * Reads opis_quant for the item straight from the database. It assumes exactly one opis row,
     * since only the first row is read.
     */
    private fun counted(item: Int): BigDecimal = db.server.jdbc().use { c ->
        c.createStatement().executeQuery("select opis_quant from opis where item_id = $item").use { it.next(); it.getBigDecimal(1) }
    }

    @Test
    fun scannedLineIsCountedInPacksAndPieces() {
        scan("4601111111111")
        untilShown(text(R.string.inv_stock, "5"))
        assertTrue(shown(IBU))
        assertTrue(shown(text(R.string.inv_counted, "0")))

        // With inPack 10, 2 packs and 5 pieces make 2.5 packs. The screen shows this as "2 + 5"
        // and the summary moves to one counted line.
        count("2", "5")
        untilShown(text(R.string.inv_added, IBU, "+2 + 5", "2 + 5"))
        untilShown(text(R.string.inv_summary, 2, 1))
        assertTrue(shown(text(R.string.inv_counted, "2 + 5")))
        assertTrue(shown(text(R.string.inv_recent)))
        assertTrue(shown("+2 + 5"))

        // Adding 1 pack brings the line to 3 + 5, i.e. 3.5 packs. The recent list keeps both
        // entries, newest first, and the stored value is 3.50000.
        count("1")
        untilShown(text(R.string.inv_added, IBU, "+1", "3 + 5"))
        assertTrue(shown("+1"))
        assertTrue(shown("+2 + 5"))
        assertEquals(BigDecimal("3.50000"), counted(10))
    }

    @Test
    fun itemWithoutLineSaysSoAndAddingCreatesIt() {
        scan("4603333333333")
        untilShown(text(R.string.inv_not_in_opis))
        assertTrue(shown(COTTON))
        // No stock line is shown for an item that has no opis row.
        assertFalse(shown(text(R.string.inv_stock, "0")))
        count("3")
        untilShown(text(R.string.inv_added, COTTON, "+3", "3"))
        // Adding a count for Cotton wool creates its opis row, so the summary goes from 2 lines to
        // 3, with one counted.
        untilShown(text(R.string.inv_summary, 3, 1))
        assertEquals(BigDecimal("3.00000"), counted(12))
    }

    @Test
    fun unknownCodeAndTypedWords() {
        scan("4609999999999")
        untilShown(text(R.string.inv_not_found, "4609999999999"))

        // "o" is in both listed names; the item without a line is not offered.
        type("o")
        untilShown(IODINE)
        assertTrue(shown(IBU))
        assertFalse(shown(COTTON))
        compose.onNodeWithText(IODINE).performClick()
        // Picking Iodine from the list shows its stock of 2, and the other match leaves the
        // screen.
        untilShown(text(R.string.inv_stock, "2"))
        assertFalse(shown(IBU))

        // "ibu" matches only Ibuprofen. The test expects its line, with stock 5, to open without a
        // click.
        type("ibu")
        untilShown(text(R.string.inv_stock, "5"))
        assertTrue(shown(IBU))
        assertFalse(shown(IODINE))
    }

    /** Packs and pieces take digits only, so the screen has no way to subtract. */
    @Test
    fun nothingEnteredSaysSoAndNoMinusGetsIn() {
        scan("4602222222222")
        untilShown(text(R.string.inv_stock, "2"))
        // The minus is dropped from the packs field, so add sees nothing entered, shows inv_zero,
        // and leaves the stored count at zero.
        count("-")
        untilShown(text(R.string.inv_zero))
        assertEquals(BigDecimal("0.00000"), counted(11))
    }

    /** The Negative rule lives in SqlRepository.addCount; the screen shows what errorText makes of it. */
    @Test
    fun subtractionBelowZeroIsRefused() {
        val line = runBlocking { session.repo.addCount(1, CountTarget.NewItem(11), BigDecimal.ONE) }
        // From a count of 1, adding -1.5 would give -0.5. The repository throws a Negative
        // DsException and the stored 1.00000 is untouched.
        val e = runCatching { runBlocking { session.repo.addCount(1, CountTarget.Row(line.id), BigDecimal("-1.5")) } }
            .exceptionOrNull() as DsException
        assertEquals(DsException.Kind.Negative, e.kind)
        assertEquals(UiText(R.string.err_negative, isError = true), errorText(e))
        assertEquals(BigDecimal("1.00000"), counted(11))
        // Down to zero is allowed.
        assertEquals(BigDecimal("0.00000"), runBlocking { session.repo.addCount(1, CountTarget.Row(line.id), BigDecimal("-1")) }.counted)
    }

    /**
     * These names serve both as item names in the database and as the texts searched for on
     * screen.
     */
    private companion object {
        const val IBU = "Ibuprofen 200 mg"
        const val IODINE = "Iodine 5%"
        const val COTTON = "Cotton wool"
    }
}
