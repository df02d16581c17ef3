package am.ds.mobile.ui

import am.ds.mobile.DsApp
import am.ds.mobile.R
import am.ds.mobile.Session
import am.ds.mobile.data.Gs1
import am.ds.mobile.data.ScanCode
import am.ds.mobile.data.StockQuery
import am.ds.mobile.data.StockResult

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Stock tab state. */
class StockViewModel(app: Application) : AndroidViewModel(app) {
    private val ds = app as DsApp
    private val session: Session? get() = ds.session.value

    private val _state = MutableStateFlow(StockState())
    val state: StateFlow<StockState> = _state.asStateFlow()
    private var loadJob: Job? = null
    private var typingJob: Job? = null
    private var locationId: Int? = null

    // Full, unfiltered result per scope (allLocations) since the last location
    // switch. A missing entry means that scope hasn't been loaded yet.
    private val fullList = mutableMapOf<Boolean, StockResult>()

    /** Reset cached data + filter when the active location changes. */
    fun bind(session: Session) {
        val id = session.location?.id ?: return
        // The same location keeps both the cached lists and the current filter.
        if (locationId == id) return
        locationId = id
        fullList.clear()
        clear()
    }

    /** Text typed in the single search field; auto-searches at >= 2 chars. */
    fun setInput(text: String) {
        _state.update { it.copy(input = text) }
        typingJob?.cancel()
        val t = text.trim()
        if (t.isEmpty()) { clear(); return }
        if (t.length >= 2 && !Gs1.parse(t).isGs1) {
            // Debounced by 500 ms and restarted on each keystroke. GS1 input is never
            // auto-searched; it waits for submit or a scan.
            typingJob = viewModelScope.launch { delay(500); _state.update { s -> s.copy(filter = StockFilter.Text(t)) }; load() }
        }
    }

    /** Empty drops the cached full list and reloads it; GS1 or all-digit input runs the code lookup; else text. */
    fun submit() {
        typingJob?.cancel()
        val t = _state.value.input.trim()
        // Dropping this scope's cache makes clear() fetch a fresh full list.
        if (t.isEmpty()) { fullList.remove(_state.value.allLocations); clear(); return }
        val scan = Gs1.parse(t)
        // An all-digit string may be a barcode or part of a name, so a code miss falls back to a
        // text search.
        if (!scan.isGs1 && t.all { it.isDigit() }) { findCode(scan, partialFallback = true); return }
        if (scan.isGs1) findCode(scan) else { _state.update { s -> s.copy(filter = StockFilter.Text(t)) }; load() }
    }

    /** Empty search = full list, taken from the cache of the current scope or loaded. */
    private fun clear() {
        typingJob?.cancel()
        loadJob?.cancel()
        _state.update { it.copy(filter = StockFilter.Text(""), busy = false, message = null) }
        val cached = fullList[_state.value.allLocations]
        if (cached != null) show(cached) else loadFull()
    }

    private fun loadFull() {
        loadJob = viewModelScope.launch {
            // Unlike load(), old rows are dropped and loaded is reset, so stale rows of another
            // scope are never shown.
            _state.update { it.copy(rows = emptyList(), busy = true, loaded = false) }
            // Cancellation is rethrown so a load superseded by a newer one ends quietly instead of
            // showing an error.
            try { query() }
            catch (ex: CancellationException) { throw ex }
            catch (ex: Exception) { _state.update { it.copy(message = errorText(ex), busy = false) } }
        }
    }

    private fun show(result: StockResult) = _state.update {
        it.copy(rows = result.rows, truncated = result.truncated, busy = false, loaded = true, message = null)
    }

    /**
     * A code filter counts as a search even though it has no text.
     */
    private val hasSearch get() = when (val f = _state.value.filter) {
        is StockFilter.Code -> true
        is StockFilter.Text -> f.text.isNotBlank()
    }

    /** A scanned barcode looks up the matching items. */
    fun onScanned(raw: String) {
        typingJob?.cancel()
        _state.update { it.copy(input = "") }
        findCode(Gs1.parse(raw))
    }

    /** `partialFallback`: for a matchless numeric query, search stock
     *  by text instead of insisting it is a barcode. */
    private fun findCode(scan: ScanCode, partialFallback: Boolean = false) {
        val repo = session?.repo ?: return
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null) }
            try {
                val ids = repo.itemIdsByCode(scan)
                if (ids.isEmpty() && partialFallback) {
                    // Input is kept here, since the text search is what the user typed.
                    _state.update { it.copy(filter = StockFilter.Text(scan.raw)) }
                    query()
                    return@launch
                }
                if (ids.isEmpty()) {
                    _state.update { it.copy(rows = emptyList(), truncated = false, busy = false, loaded = true,
                        message = UiText(R.string.stock_unknown_code, listOf(scan.gtin ?: scan.raw), isError = true)) }
                    return@launch
                }
                // Input is cleared so a later clearFilter() returns to the full list.
                _state.update { it.copy(input = "", filter = StockFilter.Code(scan, ids)) }
                query()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { s -> s.copy(message = errorText(e), busy = false) }
            }
        }
    }

    /** Drops a code filter: empty input resets to the full list, otherwise searches the input text. */
    fun clearFilter() {
        val t = _state.value.input.trim()
        if (t.isEmpty()) { clear(); return }
        _state.update { it.copy(filter = StockFilter.Text(t)) }
        load()
    }

    fun setAllLocations(all: Boolean) {
        _state.update { it.copy(allLocations = all) }
        if (hasSearch) load() else clear()
    }

    fun load() {
        // Without a search term, the full list comes from the cache or is loaded.
        if (!hasSearch) { clear(); return }
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null) }
            try { query() }
            catch (ex: CancellationException) { throw ex }
            catch (ex: Exception) { _state.update { it.copy(message = errorText(ex), busy = false) } }
        }
    }

    private suspend fun query() {
        val session = session ?: return
        val loc = session.location ?: return
        // Snapshot taken before the suspending call; later state changes do not alter this query.
        val st = _state.value
        // All-locations mode queries every location of the account; otherwise only the active one.
        val locs = if (st.allLocations) session.account.locations.map { it.id } else listOf(loc.id)
        val words = (st.filter as? StockFilter.Text)?.let { searchWords(it.text) } ?: emptyList()
        val q = StockQuery(
            locationIds = locs,
            words = words,
            itemIds = when (val f = st.filter) {
                is StockFilter.Code -> f.itemIds
                is StockFilter.Text -> null
            },
            byLot = false,
        )
        val result = session.repo.stock(q)
        // Only an unfiltered result is the full list of its scope.
        if (q.words.isEmpty() && q.itemIds == null) fullList[st.allLocations] = result
        show(result)
    }
}
