/*
 * Builds the main activity's UI as three nested lambdas. themedContent wraps surfaceContent in
 * DsTheme, and surfaceContent wraps screenContent in a full-size Surface. screenContent gets the
 * MainViewModel, collects its state flows, and draws one screen chosen by the current Screen
 * value. Callbacks from that screen go back to view-model methods, which change the flows and so
 * pick the next screen. Window insets are applied once around every screen, and UpdateOffer is
 * drawn after it in the same Box, so it shows on every screen.
 */
package am.ds.mobile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import am.ds.mobile.ui.DsTheme
import am.ds.mobile.ui.HomeScreen
import am.ds.mobile.ui.LocationScreen
import am.ds.mobile.ui.LoginScreen
import am.ds.mobile.ui.MainViewModel
import am.ds.mobile.ui.RegistrationScreen
import am.ds.mobile.ui.Screen
import am.ds.mobile.ui.SettingsScreen
import am.ds.mobile.ui.UpdateOffer

/**
 * Content of [MainActivity]: the theme, a full-size surface and the
 * screen switch driven by [MainViewModel].
 */
internal object MainActivityComposables {
    /**
     * Entry point for the activity. Each lambda reads the next property only when it is invoked,
     * so the declaration order inside the object does not matter at run time.
     */
    val themedContent: @Composable () -> Unit = {
        DsTheme(surfaceContent)
    }
    val surfaceContent: @Composable () -> Unit = {
        Surface(modifier = Modifier.fillMaxSize(), content = screenContent)
    }
    /**
     * Each collectAsStateWithLifecycle value triggers recomposition when its flow emits.
     * Collection pauses while the lifecycle is below STARTED, which is the default minimum state.
     */
    val screenContent: @Composable () -> Unit = {
        val model: MainViewModel = viewModel()
        val screen by model.screen.collectAsStateWithLifecycle()
        val session by model.session.collectAsStateWithLifecycle()
        val loginBusy by model.loginBusy.collectAsStateWithLifecycle()
        val loginError by model.loginError.collectAsStateWithLifecycle()
        val saBusy by model.saBusy.collectAsStateWithLifecycle()
        val saError by model.saError.collectAsStateWithLifecycle()
        val reg by model.reg.collectAsStateWithLifecycle()
        val regBusy by model.regBusy.collectAsStateWithLifecycle()
        // Primary colour behind the status bar / cutout, background colour behind the rest.
        val modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.primary)
            .windowInsetsPadding(WindowInsets.statusBars.union(WindowInsets.displayCutout))
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime))
        Box(modifier) {
            // The when subject is copied into a local because a delegated property cannot be
            // smart-cast, and the Settings branch needs current.firstRun.
            when (val current = screen) {
                Screen.Loading -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                Screen.Registration -> {
                    // Both buttons run the same registration check: register = true asks to
                    // register, and false only re-checks the existing status.
                    RegistrationScreen(
                        result = reg,
                        busy = regBusy,
                        onRegister = { model.checkRegistration(register = true) },
                        onCheckAgain = { model.checkRegistration(register = false) },
                    )
                }
                Screen.Login -> {
                    // This is read once while Login stays in composition, and it becomes an empty
                    // string when nothing is saved for the last user. Leaving Login and coming
                    // back reads it again.
                    val saved = remember { model.prefs.savedPassword(model.prefs.lastUser) ?: "" }
                    LoginScreen(
                        host = model.prefs.db.host,
                        lastUser = model.prefs.lastUser,
                        savedPassword = saved,
                        busy = loginBusy,
                        error = loginError,
                        saBusy = saBusy,
                        saError = saError,
                        onSaUnlock = model::unlockSettings,
                        clearSaError = model::clearSaError,
                        onLogin = model::login,
                    )
                }
                is Screen.Settings -> {
                    // On first run there is no back handler and onBack is null, so settings can
                    // only be left through onDone, and the next-login hint is hidden.
                    if (!current.firstRun) {
                        BackHandler(onBack = model::closeSettings)
                    }
                    SettingsScreen(
                        prefs = model.prefs,
                        showNextLoginHint = !current.firstRun,
                        onDone = model::closeSettings,
                        onBack = if (current.firstRun) {
                            null
                        } else {
                            model::closeSettings
                        },
                    )
                }
                Screen.PickLocation -> {
                    // Location picking and Home both need a session; if it is null, the branch
                    // draws nothing and only the inset backgrounds show.
                    session?.let { s ->
                        BackHandler(onBack = model::backFromLocations)
                        // The preselected id is the session's current location, falling back to
                        // the last location id stored in prefs.
                        LocationScreen(
                            s.account.locations,
                            s.location?.id ?: model.prefs.lastLocationId,
                            model::pickLocation,
                            model::backFromLocations,
                        )
                    }
                }
                Screen.Home -> {
                    session?.let { s ->
                        HomeScreen(
                            session = s,
                            onChangeLocation = model::changeLocation,
                            onSettings = model::openSettings,
                            onLogout = model::logout,
                        )
                    }
                }
            }
            // Placed after the when block so it is composed last and stacks above whichever screen
            // is shown, including Loading.
            UpdateOffer()
        }
    }
}
