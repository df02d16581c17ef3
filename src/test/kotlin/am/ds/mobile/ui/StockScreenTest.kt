package am.ds.mobile.ui

import am.ds.mobile.DsApp
import am.ds.mobile.FreshAppRule
import am.ds.mobile.R
import am.ds.mobile.TestDb
import am.ds.mobile.waitFor
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Stock look-up, item details and scanner input on the database stand-in. */
@RunWith(RobolectricTestRunner::class)
class StockScreenTest {
    @get:Rule(order = 0)
    val fresh = FreshAppRule()

    /**
     * Effects run on a StandardTestDispatcher, so they resume on the main thread as on a device.
     * With the default unconfined one the details sheet's load resumed on an IO thread and the
     * sheet never showed its result.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    private val app get() = ApplicationProvider.getApplicationContext<DsApp>()
    private val db = TestDb()
    private val field get() = compose.onNode(hasSetTextAction())
    private val input get() = field.fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    @Before
    fun setUp() {
        db.location(1, "Main")
        db.location(2, "Branch")
        db.user("anna", "pw")
        db.sql("insert into producers (ID, full_name) values (7, 'Pharma Ltd')")
        db.item(1, "Aspirin 100 mg", "4601234567890", inPack = 10)
        db.sql("update items set producer_id = 7, item_group = 'Analgesics' where ID = 1")
        db.sql("insert into barcodes (item_id, barcode) values (1, '2000000000015')")
        db.item(2, "Paracetamol 500 mg", "4609876543210")
        db.item(3, "Bandage elastic", "4600000000017")
        db.nal(1, 1, null, java.math.BigDecimal("2.5"), "A1", "2030-01-31")
        db.nal(1, 2, null, 1, "B7", "2031-05-31")
        db.nal(2, 1, null, 3)
        db.nal(3, 2, null, 4)
        app.prefs.scanAction = "test.scanner.SCAN"
        app.prefs.scanExtra = "code"
        val session = db.session("anna", "pw", 1)
        app.session.value = session
        compose.setContent { DsTheme { StockScreen(session) } }
        untilShown(ASPIRIN)
    }

    @After
    fun tearDown() = db.close()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Each round moves the test clock a frame, which runs the effects waiting on it. */
    private fun until(condition: () -> Boolean) = compose.waitFor { compose.mainClock.advanceTimeByFrame(); condition() }
    private fun untilShown(text: String) = until { shown(text) }

    /** Waits until exactly [names] are listed (of the three items). */
    private fun waitForRows(vararg names: String) =
        until { listOf(ASPIRIN, PARACETAMOL, BANDAGE).filter(::shown).toSet() == names.toSet() }

    /** Runs the main looper's delayed tasks (the typing pause, ScanKeys' release). */
    private fun pause(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun submit(text: String) {
        field.performTextReplacement(text)
        field.performImeAction()
    }

    private fun chip(code: String) = app.getString(R.string.stock_code_filter, code)

    @Test
    fun openingListsTheLocationAndTypingSearchesAfterAPause() {
        waitForRows(ASPIRIN, PARACETAMOL)
        // One letter does not search; "ce" (only in Paracetamol) does, after the pause.
        field.performTextInput("c")
        pause(600)
        waitForRows(ASPIRIN, PARACETAMOL)
        field.performTextInput("e")
        compose.waitForIdle()
        waitForRows(ASPIRIN, PARACETAMOL)
        pause(600)
        waitForRows(PARACETAMOL)
    }

    @Test
    fun codesFilterByChipFallBackToTextAndUnknownGs1SaysSo() {
        submit("4601234567890")
        untilShown(chip("4601234567890"))
        waitForRows(ASPIRIN)
        assertEquals("", input)
        compose.onNodeWithText(chip("4601234567890")).performClick()
        waitForRows(ASPIRIN, PARACETAMOL)
        assertFalse(shown(chip("4601234567890")))

        // No barcode is "500", so the digits are searched as text and no chip shows.
        submit("500")
        waitForRows(PARACETAMOL)
        assertFalse(shown(chip("500")))

        submit("(01)09999999999999")
        untilShown(app.getString(R.string.stock_unknown_code, "09999999999999"))
        waitForRows()
    }

    @Test
    fun allLocationsWidensTheSearch() {
        submit("bandage")
        untilShown(app.getString(R.string.stock_empty))
        compose.onNodeWithText(app.getString(R.string.stock_all_locations)).performClick()
        waitForRows(BANDAGE)
        field.performTextReplacement("")
        waitForRows(ASPIRIN, BANDAGE, PARACETAMOL)
        untilShown(app.getString(R.string.stock_locations, 2))
        compose.onNodeWithText(app.getString(R.string.stock_this_location)).performClick()
        waitForRows(ASPIRIN, PARACETAMOL)
    }

    /** Tall enough for the whole sheet. */
    @Config(qualifiers = "h1400dp")
    @Test
    fun cardOpensDetailsWithStockPerLotBarcodesAndFields() {
        compose.onNodeWithText(ASPIRIN).performClick()
        untilShown(app.getString(R.string.details_code, 1))
        // Stock per lot with its location and the total, the main barcode marked, the fields.
        for (text in listOf("A1", "Main", "31.01.2030", "2 + 5", "B7", "Branch", "1", "3 + 5",
            "4601234567890", app.getString(R.string.details_main), "Pharma Ltd", "Analgesics",
            app.getString(R.string.field_in_pack), "10")) {
            assertTrue(text, shown(text))
        }
        compose.onNodeWithText("2000000000015").performClick()
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("2000000000015", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(app.getString(R.string.copied, "2000000000015"), ShadowToast.getTextOfLatestToast())
    }

    private var time = 1_000L

    /** MainActivity's dispatch: ScanKeys first, the window gets what it passes on. */
    private val scanKeys by lazy { ScanKeys(app.keyboardScans) { compose.activity.dispatchKeyEvent(it) } }

    /** Key presses of [text] [gap] ms apart, as a hardware keyboard sends them. */
    private fun keys(text: String, gap: Long) = text.forEach { ch ->
        val code = when (ch) {
            '\n' -> KeyEvent.KEYCODE_ENTER
            in '0'..'9' -> KeyEvent.KEYCODE_0 + (ch - '0')
            else -> KeyEvent.KEYCODE_A + (ch - 'a')
        }
        time += gap
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val e = KeyEvent(time, time, action, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_KEYBOARD)
            scanKeys.onKey(e) || compose.activity.dispatchKeyEvent(e)
        }
    }

    @Test
    fun fastKeysEndingInEnterAreOneScanSlowKeysStayTyping() {
        field.performClick()
        keys("4601234567890\n", 10)
        untilShown(chip("4601234567890"))
        waitForRows(ASPIRIN)
        assertEquals("", input)

        // Under four characters a fast run is no scan; a slow one is typing into the field.
        compose.onNodeWithText(chip("4601234567890")).performClick()
        keys("12\n", 10)
        pause(200)
        assertEquals("12", input)
        field.performTextReplacement("")
        keys("para", 100)
        pause(200)
        assertEquals("para", input)
        assertFalse(shown(chip("para")))
        pause(600)
        waitForRows(PARACETAMOL)
    }

    @Test
    fun scannerBroadcastReachesTheSearch() {
        app.sendBroadcast(Intent("test.scanner.SCAN").putExtra("code", "4609876543210"))
        untilShown(chip("4609876543210"))
        waitForRows(PARACETAMOL)
    }

    private companion object {
        const val ASPIRIN = "Aspirin 100 mg"
        const val PARACETAMOL = "Paracetamol 500 mg"
        const val BANDAGE = "Bandage elastic"
    }
}
