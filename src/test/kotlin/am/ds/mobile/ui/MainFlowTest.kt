/*
 * Robolectric tests launch MainActivity with its real MainViewModel and walk the settings,
 * connection test, login, sa unlock, location choice and home drawer. startAt points the
 * registration service at a closed local port, waits until the model has recorded a result, then
 * writes the wanted Screen into the model's private _screen flow by reflection. From there each
 * test acts through the UI and checks the screen state, the stored preferences in app.prefs, or
 * both. The database side comes from TestDb, whose config configure copies into the preferences.
 */
package am.ds.mobile.ui

import am.ds.mobile.DsApp
import am.ds.mobile.FreshAppRule
import am.ds.mobile.MainActivity
import am.ds.mobile.R
import am.ds.mobile.TestDb
import am.ds.mobile.data.DbConfig
import am.ds.mobile.waitFor
import am.ds.mobile.waitForText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

/**
 * Settings, connection test, login, sa unlock, locations and home, through MainActivity and its
 * real MainViewModel. The registration stand-in refuses every device, so each test begins behind
 * the licence gate: once the refusal is in, the test itself moves the screen on.
 */
@RunWith(RobolectricTestRunner::class)
class MainFlowTest {
    /**
     * The fresh-app rule runs before the empty compose rule attaches to the launched activity.
     */
    @get:Rule(order = 0)
    val fresh = FreshAppRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<DsApp>()
    private val db = TestDb()
    /**
     * Null until startAt launches the activity. tearDown closes it only if a test got that far.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Set inside onActivity during startAt, so it must not be read before startAt runs.
     */
    private lateinit var model: MainViewModel

    @After
    fun tearDown() {
        scenario?.close()
        db.close()
    }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * ServerSocket(0) takes a free port and closes it at once, which leaves a port with no
     * listener.
     */
    private fun startAt(screen: Screen) {
        // Nothing listens there, so the registration check ends at once: offline, not allowed.
        app.prefs.serviceUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity {
            model = ViewModelProvider(it)[MainViewModel::class.java]
        }
        // The screen is replaced only after reg holds a value, so the result of the registration
        // check cannot move the screen after the test has set it.
        compose.waitFor { model.reg.value != null }
        // The private _screen field is read reflectively because MainViewModel exposes screen only
        // for reading. Renaming that field breaks every test here.
        @Suppress("UNCHECKED_CAST")
        val flow = MainViewModel::class.java.getDeclaredField("_screen")
            .apply { isAccessible = true }.get(model) as MutableStateFlow<Screen>
        flow.value = screen
        compose.waitForIdle()
    }

    /**
     * Text fields are matched by their label text combined with the set-text action, so a field is
     * found whatever it currently holds.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(text(label)))
    /**
     * Scrolls first because the button may lie outside the visible part of the screen.
     */
    private fun click(label: Int) = compose.onNodeWithText(text(label)).performScrollTo().performClick()

    /**
     * The login path needs the connection settings in prefs and at least one location in the
     * database.
     */
    private fun configure() {
        app.prefs.db = db.config
        db.location(1, "Main")
    }

    /**
     * performTextReplacement clears any pre-filled value. The only toggleable node on the login
     * form is taken as the remember box.
     */
    private fun login(user: String, password: String, remember: Boolean = false) {
        startAt(Screen.Login)
        field(R.string.login_user).performTextReplacement(user)
        field(R.string.login_password).performTextReplacement(password)
        if (remember) compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText(text(R.string.login_button)).performClick()
    }

    @Test
    fun firstRunSettingsAreStoredThenLoginOpens() {
        startAt(Screen.Settings(firstRun = true, back = null))
        // On first run there is no back button and no hint that changes apply at next login.
        compose.onNodeWithContentDescription(text(R.string.back)).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.settings_next_login)).assertDoesNotExist()
        click(R.string.settings_save)
        compose.onNodeWithText(text(R.string.settings_required)).assertIsDisplayed()
        // The spaces around the host and the letter inside the port do not reach the stored
        // settings, which hold "db.shop" and 1433.
        field(R.string.settings_host).performTextReplacement(" db.shop ")
        field(R.string.settings_port).performTextReplacement("14a33")
        field(R.string.settings_database).performTextReplacement("shop")
        click(R.string.settings_save)
        compose.waitForText(text(R.string.login_button))
        assertEquals(DbConfig("db.shop", 1433, "shop", false), app.prefs.db)
    }

    @Test
    fun connectionTestAnswersPerPort() {
        startAt(Screen.Settings(firstRun = true, back = null))
        field(R.string.settings_host).performTextReplacement("127.0.0.1")
        click(R.string.settings_test)
        // With a host but no port, the test answers with the no-port message instead of trying a
        // connection.
        compose.onNodeWithText(text(R.string.settings_test_no_port)).assertIsDisplayed()
        // An open ServerSocket accepts the connection, so the test reports success while the
        // socket is held in this block.
        ServerSocket(0).use { listening ->
            field(R.string.settings_port).performTextReplacement(listening.localPort.toString())
            click(R.string.settings_test)
            compose.waitForText(text(R.string.settings_test_ok))
        }
        val closed = ServerSocket(0).use { it.localPort }
        field(R.string.settings_port).performTextReplacement(closed.toString())
        click(R.string.settings_test)
        // Formatting the failure text with an empty detail and matching it as a substring lets any
        // error detail pass.
        compose.waitForText(text(R.string.settings_test_fail, ""), substring = true)
    }

    @Test
    fun loginWithOneLocationGoesHomeAndRemembersThePassword() {
        configure()
        db.user("anna", "pw1")
        // With a single location, login skips the location picker and goes straight to Home.
        login("anna", "pw1", remember = true)
        compose.waitFor { model.screen.value == Screen.Home }
        assertEquals("pw1", app.prefs.savedPassword("anna"))
        assertEquals(1, app.prefs.lastLocationId)
        // Next time the form comes filled; unticking "remember" forgets the password.
        model.logout()
        compose.waitForText(text(R.string.login_button))
        compose.onNode(hasText("anna") and hasSetTextAction()).assertIsDisplayed()
        // After logout the user name is filled and remember is on. Clicking it turns it off, so
        // this login removes the saved password.
        compose.onNode(isToggleable()).assertIsOn().performClick()
        compose.onNodeWithText(text(R.string.login_button)).performClick()
        compose.waitFor { model.screen.value == Screen.Home }
        assertNull(app.prefs.savedPassword("anna"))
    }

    @Test
    fun loginErrorsShowTheirText() {
        configure()
        db.user("anna", "pw1")
        // A wrong password for an existing user gives err_login.
        login("anna", "wrong")
        compose.waitForText(text(R.string.err_login))
        // ghost has a server login but no row in users, which gives err_unknown_user.
        db.server.addLogin("ghost", "pw")
        field(R.string.login_user).performTextReplacement("ghost")
        field(R.string.login_password).performTextReplacement("pw")
        compose.onNodeWithText(text(R.string.login_button)).performClick()
        compose.waitForText(text(R.string.err_unknown_user))
        // Pointing the stored config at a closed port gives err_no_connection on the next attempt,
        // with the form still holding ghost's details.
        app.prefs.db = db.config.copy(port = ServerSocket(0).use { it.localPort })
        compose.onNodeWithText(text(R.string.login_button)).performClick()
        compose.waitForText(text(R.string.err_no_connection))
    }

    @Test
    fun severalLocationsArePickedChangedAndLeft() {
        configure()
        db.location(2, "Second")
        db.user("anna", "pw1")
        // Two locations mean login stops at the picker, which lists both.
        login("anna", "pw1")
        compose.waitForText("Second")
        // Back with no location chosen logs out.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitFor { model.screen.value == Screen.Login }
        // The password is not remembered here, so it has to be typed again.
        field(R.string.login_password).performTextReplacement("pw1")
        compose.onNodeWithText(text(R.string.login_button)).performClick()
        compose.waitForText("Second")
        compose.onNodeWithText("Second").performClick()
        compose.waitFor { model.screen.value == Screen.Home }
        assertEquals(2, app.prefs.lastLocationId)
        // changeLocation reopens the picker. Back from there returns Home and keeps the location
        // chosen before.
        model.changeLocation()
        compose.waitForText("Main")
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitFor { model.screen.value == Screen.Home }
        assertEquals(2, model.session.value?.location?.id)
    }

    @Test
    fun saUnlockOpensSettingsOnlyWithTheRightPassword() {
        configure()
        db.server.addLogin("sa", "secret")
        startAt(Screen.Login)
        // On the login screen the settings entry opens a dialog that asks for the sa password and
        // holds the host field.
        click(R.string.settings_title)
        field(R.string.settings_host).performTextReplacement("127.0.0.1 ")
        field(R.string.login_sa_password).performTextReplacement("nope")
        // The dialog's confirm button shares its text with the login screen's button, so only a
        // clickable node inside a dialog is taken.
        compose.onNode(hasText(text(R.string.login_button)) and hasClickActionInDialog()).performClick()
        compose.waitForText(text(R.string.err_login))
        // A refused sa password stores nothing: prefs still equal the TestDb config.
        assertEquals(db.config, app.prefs.db)
        field(R.string.login_sa_password).performTextReplacement("secret")
        compose.onNode(hasText(text(R.string.login_button)) and hasClickActionInDialog()).performClick()
        compose.waitFor { model.screen.value is Screen.Settings }
        // The host typed with a trailing space is stored trimmed once the sa password is accepted.
        assertEquals("127.0.0.1", app.prefs.db.host)
        // Opened from the login screen, settings show the next-login hint and a back button that
        // returns to Login.
        compose.onNodeWithText(text(R.string.settings_next_login)).performScrollTo().assertIsDisplayed()
        compose.onNodeWithContentDescription(text(R.string.back)).performClick()
        compose.waitFor { model.screen.value == Screen.Login }
    }

    @Test
    fun homeDrawerFollowsRightsAndLogoutAsks() {
        configure()
        db.server.addLogin("sa", "secret")
        // The sa row has rep_nal 1, rep_inv 0 and s_in 1. The drawer then shows stock-in but no
        // inventory entry.
        db.sql("insert into users (ds_username, rep_nal, rep_inv, s_in) values ('sa', 1, 0, 1)")
        login("sa", "secret")
        compose.waitFor { model.screen.value == Screen.Home }
        compose.onNodeWithContentDescription(text(R.string.menu)).performClick()
        compose.waitForIdle()
        for (entry in listOf(R.string.tab_stock_in, R.string.settings_title, R.string.update_section))
            compose.onNodeWithText(text(entry)).assertIsDisplayed()
        compose.onNodeWithText(text(R.string.tab_inventory)).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.logout)).performScrollTo().performClick()
        // Logout first asks for confirmation, naming the user.
        compose.waitForText(text(R.string.logout_user, "sa"))
        compose.onNode(hasText(text(R.string.logout)) and hasClickActionInDialog()).performClick()
        compose.waitFor { model.screen.value == Screen.Login }
    }

    /**
     * Restricts a match to clickable nodes under a dialog root, to tell dialog buttons apart from
     * same-labelled buttons behind them.
     */
    private fun hasClickActionInDialog() = hasClickAction() and hasAnyAncestor(isDialog())
}
