/*
 * Launches MainActivity against a local RegServer, or against a closed port, and checks which
 * registration state the first screen reaches: refused, still refused after pressing register, or
 * offline. Each test sets app.prefs.serviceUrl before the launch, because the activity contacts
 * the service as it starts. Checks cover both the screen and the requests RegServer recorded, each
 * with a register flag and an info string. Waits use waitFor and waitForText, which poll in
 * wall-clock time while the requests travel over real sockets.
 */
package am.ds.mobile

import am.ds.mobile.data.reg.Device
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.RegServer
import java.io.File
import java.net.ServerSocket

/** The start job: DsApp and MainActivity ask the registration service, whose stand-in refuses. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    /**
     * Order 0 makes this rule run before the compose rule, so the view-model factory is reset
     * before any activity is built.
     */
    @get:Rule(order = 0)
    val fresh = FreshAppRule()

    /**
     * The rule is empty because ActivityScenario starts the activity; the rule only finds and
     * waits on its nodes.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * A getter rather than a stored value, so every read fetches the application of the test that
     * is running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<DsApp>()

    /** Also the README's start command: the first screen goes to target/screenshot.png. */
    @Test
    fun refusedDeviceSeesRegistrationScreen() {
        // use closes the server when the block ends, even when an assertion throws.
        RegServer().use { reg ->
            app.prefs.serviceUrl = reg.url
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitForText(app.getString(R.string.reg_refused))
                compose.onNodeWithText(app.getString(R.string.reg_register)).assertIsDisplayed()
                // single() fails on zero requests and on more than one, so the start must have
                // asked exactly once.
                val asked = reg.requests.single()
                // At start the request carries register = false; only the register button sends
                // true.
                assertEquals(false, asked.register)
                // The first 10 characters of Device.name must open info; a device named "Pixel 7
                // Pro XL" gives the prefix "Pixel 7 Pr". The message argument prints info when the
                // check fails.
                assertTrue(asked.info, asked.info.startsWith(Device.name.take(10)))
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // The bitmap is sized from the decor view, and NATIVE graphics mode makes draw
                    // produce real pixels.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    // The path is relative to the working directory, so target must already exist
                    // there or outputStream throws.
                    File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        }
    }

    @Test
    fun registerSendsTheDeviceAndIsStillRefused() {
        RegServer().use { reg ->
            app.prefs.serviceUrl = reg.url
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForText(app.getString(R.string.reg_refused))
                compose.onNodeWithText(app.getString(R.string.reg_register)).performClick()
                // The click sends a second request; the test waits for it in wall-clock time
                // before looking at the screen again.
                compose.waitFor { reg.requests.size == 2 }
                val registerButton = hasText(app.getString(R.string.reg_register)) and isEnabled()
                // The button enabled again shows that the app has handled the reply, so the
                // refused text checked below is the result of the second request.
                compose.waitFor { compose.onAllNodes(registerButton).fetchSemanticsNodes().isNotEmpty() }
                val (check, register) = reg.requests
                // The start check is sent with false and the button's request with true.
                assertEquals(listOf(false, true), listOf(check.register, register.register))
                // Both requests send the same device info.
                assertEquals(check.info, register.info)
                compose.onNodeWithText(app.getString(R.string.reg_refused)).assertIsDisplayed()
            }
        }
    }

    @Test
    fun serviceDownShowsOffline() {
        // Port 0 picks a free port and use closes the socket at once, so nothing listens there and
        // the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        app.prefs.serviceUrl = "http://127.0.0.1:$closedPort"
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText(app.getString(R.string.reg_offline))
        }
    }
}
