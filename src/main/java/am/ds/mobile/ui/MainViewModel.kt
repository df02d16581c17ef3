package am.ds.mobile.ui

import am.ds.mobile.DsApp
import am.ds.mobile.Session
import am.ds.mobile.data.Location
import am.ds.mobile.data.Prefs
import am.ds.mobile.data.reg.Device
import am.ds.mobile.data.reg.RegResult
import am.ds.mobile.data.sql.SqlRepository

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val ds = app as DsApp
    val prefs: Prefs = ds.prefs

    val session: StateFlow<Session?> = ds.session

    private val _screen = MutableStateFlow<Screen>(Screen.Loading)
    val screen = _screen.asStateFlow()

    private val _reg = MutableStateFlow<RegResult?>(null)
    val reg = _reg.asStateFlow()
    private val _regBusy = MutableStateFlow(false)
    val regBusy = _regBusy.asStateFlow()

    init {
        // On launch, check the registration
        checkRegistration(false)
    }

    /** Checks the registration; if not allowed, shows the registration screen. */
    fun checkRegistration(register: Boolean) {
        viewModelScope.launch {
            _regBusy.value = true
            val r = ds.reg.check(register, regInfo())
            _reg.value = r
            _regBusy.value = false
            // Updates are enabled only when the check was online and allowed them.
            ds.allowUpdate.value = r.online && r.allowUpdate
            if (!r.allowed) {
                _screen.value = Screen.Registration
                return@launch
            }
            // Allowed — go to login, or settings when not configured yet
            if (_screen.value == Screen.Loading || _screen.value == Screen.Registration) {
                _screen.value = if (prefs.isConfigured()) Screen.Login
                                else Screen.Settings(firstRun = true, back = null)
            }
            // When updates are allowed, look for a new version in the background
            if (ds.allowUpdate.value) launch { ds.updater.check(silent = true) }
        }
    }

    private fun regInfo(): String {
        val id = Device.id(getApplication())
        // The device name is cut to 49 minus the id length, so "name id" stays within 50
        // characters. For example, a 16-character id leaves 33 for the name. A name that ends up
        // empty is dropped, so no leading space is left.
        return listOf(Device.name.take(49 - id.length).trim(), id)
            .filter { it.isNotEmpty() }
            .joinToString(" ")
    }

    // ---------- Login ----------
    private val _loginBusy = MutableStateFlow(false)
    val loginBusy = _loginBusy.asStateFlow()
    private val _loginError = MutableStateFlow<UiText?>(null)
    val loginError = _loginError.asStateFlow()

    fun login(user: String, password: String, remember: Boolean) {
        // The busy flag is set before the coroutine starts, so a second tap during login is
        // ignored.
        if (_loginBusy.value || user.isBlank()) return
        _loginBusy.value = true
        _loginError.value = null
        viewModelScope.launch {
            try {
                val (repo, account) = SqlRepository.login(prefs.db, user.trim(), password)
                prefs.lastUser = user.trim()
                if (remember) prefs.savePassword(user.trim(), password) else prefs.clearPassword()

                // Branch selection: an account with exactly one branch logs straight into it,
                // otherwise the last used branch is picked if it is still available
                val autoLocation = account.locations.singleOrNull()
                    ?: account.locations.firstOrNull { it.id == prefs.lastLocationId }
                ds.session.value = Session(repo = repo, account = account, location = autoLocation)
                // The branch is remembered only when chosen automatically. Otherwise it is
                // remembered when picked in pickLocation.
                if (autoLocation != null) prefs.lastLocationId = autoLocation.id
                _screen.value = if (autoLocation != null) Screen.Home else Screen.PickLocation
            } catch (e: Exception) {
                _loginError.value = errorText(e)
            } finally {
                _loginBusy.value = false
            }
        }
    }

    // ---------- SA login → settings ----------
    private val _saBusy = MutableStateFlow(false)
    val saBusy = _saBusy.asStateFlow()
    private val _saError = MutableStateFlow<UiText?>(null)
    val saError = _saError.asStateFlow()

    fun clearSaError() { _saError.value = null }

    /**
     * Validates the edited host and the SA password, then saves the config and
     * unlocks the settings screen. Only the host is changed.
     */
    fun unlockSettings(host: String, password: String) {
        if (_saBusy.value || host.isBlank()) return
        _saBusy.value = true
        _saError.value = null
        // Only the host changes in the copied config. prefs.db is replaced only after checkSa
        // succeeds, so a failed check leaves the stored config untouched.
        val candidate = prefs.db.copy(host = host.trim())
        viewModelScope.launch {
            try {
                SqlRepository.checkSa(candidate, password)
                prefs.db = candidate
                openSettings()
            } catch (e: Exception) {
                _saError.value = errorText(e)
            } finally {
                _saBusy.value = false
            }
        }
    }

    // ---------- Branch ----------
    fun pickLocation(location: Location) {
        val s = ds.session.value ?: return
        prefs.lastLocationId = location.id
        ds.session.value = s.copy(location = location)
        _screen.value = Screen.Home
    }

    /** Returns to branch selection. */
    fun changeLocation() { _screen.value = Screen.PickLocation }

    // ---------- Navigation ----------
    fun logout() {
        val s = ds.session.value
        ds.session.value = null
        _screen.value = Screen.Login
        // The session is cleared first so the UI stops using the repository. The captured
        // repository is then closed on the IO dispatcher.
        s?.repo?.let { repo -> viewModelScope.launch(Dispatchers.IO) { repo.close() } }
    }

    fun openSettings() {
        // back captures the current screen before it is replaced. After unlockSettings from the
        // login screen, closing returns to Login.
        _screen.value = Screen.Settings(firstRun = false, back = _screen.value)
    }

    fun closeSettings() {
        // Only acts while settings are showing. The screen is chosen from the one saved in back
        // when settings opened.
        val cur = _screen.value as? Screen.Settings ?: return
        _screen.value = when {
            // Return to the screen beneath settings while it is still valid, otherwise to login
            cur.back == Screen.Home -> when {
                // Home is valid only while the session still has a branch. Otherwise the user
                // falls back to login.
                ds.session.value?.location != null -> Screen.Home
                else -> Screen.Login
            }
            cur.back == Screen.PickLocation && ds.session.value != null -> Screen.PickLocation
            else -> Screen.Login
        }
    }

    fun backFromLocations() {
        // Cancel branch selection -> back to home if a branch was chosen, otherwise log out
        if (ds.session.value?.location != null) _screen.value = Screen.Home
        else logout()
    }

    override fun onCleared() {
        // Release the repository if the ViewModel is destroyed while still logged in
        ds.session.value?.repo?.close()
        ds.session.value = null
    }
}
