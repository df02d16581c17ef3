package am.ds.mobile

import am.ds.mobile.data.Prefs
import am.ds.mobile.data.Updater
import am.ds.mobile.data.reg.RegClient

import android.app.Application

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/** Application-wide singletons. */
class DsApp : Application() {
    val prefs: Prefs by lazy { Prefs(this) }
    /**
     * Shares the lazily built prefs instance, so updater and the rest of the app read the same
     * settings object.
     */
    val updater: Updater by lazy { Updater(this, prefs) }
    /** Registration client. Singleton, created on first use. */
    val reg: RegClient by lazy { RegClient(this) }
    /**
     * Scanner keystrokes (from MainActivity.dispatchKeyEvent) routed to the active
     * scan field.
     */
    val keyboardScans = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * Starts false, so updates stay disallowed until something sets it true.
     */
    val allowUpdate = MutableStateFlow(false)
    /** The logged-in session (repo + account), or null before login. */
    val session = MutableStateFlow<Session?>(null)
}
