/*
 * Drives the app's updater against an UpdateServer that serves files from a temporary folder, with
 * UpdateSection and UpdateOffer shown together. setUp allows updates, points serviceUrl at the
 * server and sets the content, after which each test publishes a version file and an APK, presses
 * the check button and waits for a text. Results are read from updater.state, from the activity
 * intents Robolectric records, and from the texts on screen. The expected texts assume the running
 * app's version name is 1.0, so publishing 2.0 counts as newer and 1.0 as equal.
 */
package am.ds.mobile

import am.ds.mobile.data.UpdateState
import am.ds.mobile.ui.DsTheme
import am.ds.mobile.ui.UpdateOffer
import am.ds.mobile.ui.UpdateSection
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.UpdateServer
import java.net.ServerSocket
import java.util.Collections

/** Self-update through the Settings section and the app-wide offer, with the real Updater. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val compose = createComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    private val app get() = ApplicationProvider.getApplicationContext<DsApp>()
    /**
     * 300,000 bytes whose values wrap through the byte range (255 becomes -1, 256 becomes 0). The
     * size lets the download report progress more than once, which the first test checks.
     */
    private val apk = ByteArray(300_000) { it.toByte() }
    /**
     * Created in setUp and closed in tearDown.
     */
    private lateinit var server: UpdateServer

    @Before
    fun setUp() {
        // The registration is refused by every stand-in; the test grants updates itself.
        app.allowUpdate.value = true
        // The server serves folder.root, so files that publish writes later are what it hands out.
        server = UpdateServer(folder.root)
        app.prefs.serviceUrl = server.url
        // Both composables share one tree; tests tell the section's install button from the
        // offer's by whether it has a dialog ancestor.
        compose.setContent { DsTheme { Column { UpdateSection(); UpdateOffer() } } }
    }

    @After
    fun tearDown() = server.close()

    private fun publish(code: Int, name: String) {
        // TemporaryFolder.newFile throws if the file already exists, so publish can run only once
        // per test. The file entry names the APK that is written next.
        folder.newFile("version.properties").writeText("versionCode=$code\nversionName=$name\nfile=ds-$name.apk\n")
        folder.newFile("ds-$name.apk").writeBytes(apk)
    }

    /**
     * Formats a string resource with arguments, as the app's own texts are built.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun checkAndWaitFor(text: String) {
        compose.onNodeWithText(text(R.string.update_check)).performClick()
        // Polls for up to 15,000 ms until some node shows the text, and throws on timeout.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun newerVersionIsDownloadedOfferedAndInstalled() {
        publish(2, "2.0")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // A synchronized list, because the collector appends from whatever thread the state is
        // emitted on.
        val seen = Collections.synchronizedList(mutableListOf<UpdateState>())
        // Dispatchers.Unconfined starts the collection at once, in the launching thread, so the
        // current state is recorded before the check begins.
        val collector = CoroutineScope(Dispatchers.Unconfined)
        collector.launch { app.updater.state.collect { seen += it } }

        checkAndWaitFor(text(R.string.update_offer_text, "2.0", "1.0"))
        // Collection stops before the assertions, so the list no longer changes while it is read.
        collector.cancel()
        val downloads = seen.filterIsInstance<UpdateState.Downloading>()
        assertTrue(seen.toString(), downloads.size > 1)
        // The last progress state has both values equal to the APK size, 300,000, meaning the
        // whole file arrived.
        assertEquals(UpdateState.Downloading(apk.size.toLong(), apk.size.toLong()), downloads.last())
        compose.onNodeWithText(text(R.string.update_available, "2.0")).assertExists()

        // Clicks the install button inside the offer dialog, not the one in the section.
        compose.onNode(hasText(text(R.string.update_install, "2.0")) and hasAnyAncestor(isDialog())).performClick()
        // Robolectric keeps started intents; this takes the one the install click produced.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The installer gets the downloaded file through the manifest's FileProvider.
        val file = (app.updater.state.value as UpdateState.Available).file
        // The file named by the Available state holds exactly the bytes served.
        assertArrayEquals(apk, file.readBytes())
        // The URI is built with the same authority, so a different authority in the manifest would
        // fail here.
        assertEquals(FileProvider.getUriForFile(app, "am.ds.mobile.fileprovider", file), intent.data)
        assertEquals("content", intent.data!!.scheme)
        // Pressing install dismisses the offer dialog.
        compose.onNodeWithText(text(R.string.update_offer_title)).assertDoesNotExist()
    }

    @Test
    fun withoutInstallPermissionThePermissionScreenOpens() {
        publish(2, "2.0")
        // With installs not allowed, pressing install opens the settings screen instead of the
        // installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        checkAndWaitFor(text(R.string.update_available, "2.0"))

        // The section's install button, outside any dialog.
        compose.onNode(hasText(text(R.string.update_install, "2.0")) and !hasAnyAncestor(isDialog())).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        // The settings screen is opened for this app's own package.
        assertEquals(Uri.parse("package:am.ds.mobile"), intent.data)
        compose.onNodeWithText(text(R.string.update_allow_then_install)).assertExists()
    }

    /** Equal version, a silent check with the server down, a loud one, and updates not allowed. */
    @Test
    fun checkOutcomesShowInTheSection() {
        publish(1, "1.0")
        checkAndWaitFor(text(R.string.update_up_to_date))

        // A free port closed at once, so every request to the service is refused from here on.
        app.prefs.serviceUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        // A silent check that fails leaves the section as it was: the up-to-date text still exists
        // afterwards.
        runBlocking { app.updater.check(silent = true) }
        compose.onNodeWithText(text(R.string.update_up_to_date)).assertExists()

        compose.onNodeWithText(text(R.string.update_check)).performClick()
        // Waits on the state instead of a text, because the message shown is only known once the
        // state arrives.
        compose.waitUntil(15_000) { app.updater.state.value is UpdateState.Failed }
        val message = (app.updater.state.value as UpdateState.Failed).message
        // The message comes from the refused connection, and it is placed into the update_failed
        // text.
        assertTrue(message, message.contains("refused", ignoreCase = true))
        compose.onNodeWithText(text(R.string.update_failed, message)).assertExists()

        // With updates not allowed, a check ends in the not-allowed text without the server
        // deciding.
        app.allowUpdate.value = false
        checkAndWaitFor(text(R.string.update_not_allowed))
    }
}
