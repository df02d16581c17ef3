/*
 * Drives an inventory counting screen: a scanned or typed code is looked up among the bound
 * location's positions, one position is chosen for counting, and the entered quantity is sent as a
 * delta. All screen data sits in one immutable InventoryState, replaced by copy through
 * _state.update. Lookups, sends and the summary reload run in viewModelScope, and after each
 * repository call the result is dropped if locationId has changed meanwhile. bind must run first,
 * because every action returns early while locationId is null. The busy flag keeps a second lookup
 * or send from starting while one is running.
 */
package am.ds.mobile.ui

import am.ds.mobile.DsApp
import am.ds.mobile.R
import am.ds.mobile.Session
import am.ds.mobile.data.CountTarget
import am.ds.mobile.data.Gs1
import am.ds.mobile.data.OpisFind
import am.ds.mobile.data.OpisRow
import am.ds.mobile.data.Qty
import am.ds.mobile.data.ScanCode

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import java.time.LocalTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class InventoryViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast throws when the ViewModel is created if the Application is not a DsApp.
     */
    private val ds = app as DsApp

    private val _state = MutableStateFlow(InventoryState())
    val state: StateFlow<InventoryState> = _state.asStateFlow()

    /**
     * Read afresh on every access, so a session that has since gone to null makes each action
     * return without doing anything.
     */
    private val session: Session?
        get() = ds.session.value

    /**
     * Null until bind first receives a session with a location; each coroutine compares its
     * captured copy with this after every await.
     */
    private var locationId: Int? = null
    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * Called with the active session. If its location differs from the one this ViewModel is
     * bound to, the screen state is reset and the summary reloaded.
     */
    fun bind(session: Session) {
        val locId = session.location?.id ?: return
        if (locId == locationId) return
        locationId = locId
        _state.value = InventoryState()
        refreshSummary()
    }

    private fun refreshSummary() {
        val s = session ?: return
        val loc = locationId ?: return
        viewModelScope.launch {
            try {
                val summary = s.repo.opisSummary(loc)
                // An answer for a location left meanwhile is dropped, as bind has reset the state.
                if (loc == locationId) _state.update { it.copy(summary = summary) }
            } catch (e: Exception) {
                if (loc == locationId) _state.update { it.copy(message = errorText(e)) }
            }
        }
    }

    /**
     * A blank input also clears the message and the result list, while a non-blank one keeps both.
     */
    fun setInput(value: String) = _state.update {
        it.copy(input = value, message = if (value.isBlank()) null else it.message,
            results = if (value.isBlank()) emptyList() else it.results)
    }

    /**
     * Keeps only digits and at most six of them, so "1a2-3" becomes "123".
     */
    fun setPacks(value: String) = _state.update { it.copy(packs = value.filter(Char::isDigit).take(6)) }
    fun setPcs(value: String) = _state.update { it.copy(pcs = value.filter(Char::isDigit).take(6)) }

    fun submit() {
        val text = _state.value.input.trim()
        if (text.isNotEmpty()) lookup(text, fromScan = false)
    }

    /** A scan result; a scanned code is always looked up as a barcode. */
    fun onScanned(raw: String) {
        // The field is cleared so the scanned text does not stay behind in the typed input.
        _state.update { it.copy(input = "") }
        lookup(raw, fromScan = true)
    }

    private fun lookup(raw: String, fromScan: Boolean) {
        val s = session ?: return
        val loc = locationId ?: return
        // A lookup requested while another lookup or a send is running is ignored.
        if (_state.value.busy) return
        // Parsed once here, and the same code serves the barcode lookup, the fallback and the
        // not-found message.
        val code = Gs1.parse(raw)

        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null) }
            try {
                // Scans, GS1 codes and all-digit input are looked up as barcodes first.
                if (fromScan || code.isGs1 || code.raw.all { it.isDigit() }) {
                    val found = s.repo.findOpis(loc, code)
                    // Without this check, a reply for a location left meanwhile would overwrite
                    // the fresh state that bind set.
                    if (loc != locationId) return@launch
                    // A typed plain code that names no position falls back to a text search.
                    if (found is OpisFind.NotFound && !fromScan && !code.isGs1) {
                        val hits = s.repo.searchOpis(loc, searchWords(raw))
                        if (loc != locationId) return@launch
                        // Exactly one hit goes straight to counting without a scan code; several
                        // hits are listed for pick; none falls through to the not-found message.
                        if (hits.size == 1) select(Counting(row = hits.single(), item = null, scan = null))
                        else if (hits.isNotEmpty()) _state.update { it.copy(busy = false, counting = null, results = hits) }
                        else show(found, code)
                    } else {
                        show(found, code)
                    }
                } else {
                    // Letters or words: a text search, and with no hits a barcode lookup after all.
                    val hits = s.repo.searchOpis(loc, searchWords(raw))
                    if (loc != locationId) return@launch
                    if (hits.size == 1) select(Counting(row = hits.single(), item = null, scan = null))
                    else if (hits.isNotEmpty()) _state.update { it.copy(busy = false, counting = null, results = hits) }
                    else s.repo.findOpis(loc, code).let { if (loc == locationId) show(it, code) }
                }
            } catch (e: Exception) {
                if (loc == locationId) _state.update { it.copy(busy = false, message = errorText(e)) }
            }
        }
    }

    private fun show(found: OpisFind, code: ScanCode) {
        when (found) {
            is OpisFind.Found -> select(Counting(row = found.row, item = null, scan = code))
            is OpisFind.NotInOpis -> select(
                Counting(row = null, item = found.item, scan = code),
                UiText(R.string.inv_not_in_opis),
            )
            // The message names the GTIN when parsing found one, otherwise the raw text, e.g.
            // "abc" for a typed word.
            OpisFind.NotFound -> _state.update {
                it.copy(busy = false, counting = null, results = emptyList(),
                    message = UiText(R.string.inv_not_found, listOf(code.gtin ?: code.raw), isError = true))
            }
        }
    }

    /** Pick one of the search hits; goes straight to "how many". */
    fun pick(row: OpisRow) = select(Counting(row = row, item = null, scan = null))

    /**
     * The focus counter is incremented on every call, so asking for the same focus target twice
     * still produces a new state value that the UI can react to, instead of an equal one StateFlow
     * would not emit.
     */
    private fun select(counting: Counting, message: UiText? = null) = _state.update {
        it.copy(busy = false, counting = counting, message = message,
            results = emptyList(), input = "", packs = "", pcs = "",
            focus = FocusTarget.Packs to it.focus.second + 1)
    }

    /**
     * Typed input and search results are left as they are; only counting is dropped and focus
     * returns to scanning.
     */
    fun cancelCounting() = _state.update {
        it.copy(counting = null, message = null, packs = "", pcs = "",
            focus = FocusTarget.Scan to it.focus.second + 1)
    }

    /** Send the delta for the item being counted. */
    fun add() {
        val current = _state.value
        val s = session ?: return
        val loc = locationId ?: return
        val counting = current.counting ?: return
        if (current.busy) return

        // A null delta from the packs and pieces fields shows the inv_zero error and sends
        // nothing.
        val delta = current.delta
        if (delta == null) {
            _state.update { it.copy(message = UiText(R.string.inv_zero, isError = true)) }
            return
        }
        // A known row takes precedence over an item that is not among the positions; with neither,
        // add returns silently.
        val target = counting.row?.let { CountTarget.Row(it.id) }
            ?: counting.item?.let { CountTarget.NewItem(it.id) }
            ?: return

        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null) }
            try {
                // The returned row carries the new counted total and becomes the counted position,
                // so a further add targets it as a CountTarget.Row.
                val total = s.repo.addCount(loc, target, delta)
                if (loc != locationId) return@launch
                val entry = Recent(
                    name = total.name, delta = delta, counted = total.counted,
                    inPack = total.inPack, time = LocalTime.now().format(timeFmt),
                )
                // Only a positive delta gets an explicit "+"; zero or negative ones are formatted
                // by Qty.format alone.
                val shown = (if (delta.signum() > 0) "+" else "") + Qty.format(delta, total.inPack)
                // New entries go to the front of recent and the list is cut to the newest 50,
                // after which the summary is reloaded for the current totals.
                _state.update {
                    it.copy(
                        busy = false,
                        // Keep the item on screen.
                        counting = Counting(row = total, item = null, scan = counting.scan),
                        packs = "", pcs = "",
                        recent = (listOf(entry) + it.recent).take(50),
                        message = UiText(R.string.inv_added,
                            listOf(total.name, shown, Qty.format(total.counted, total.inPack))),
                        focus = FocusTarget.Scan to it.focus.second + 1,
                    )
                }
                // Keep the progress display current.
                refreshSummary()
            } catch (e: Exception) {
                // The entered packs and pieces stay in place on failure, so the same add can be
                // tried again.
                if (loc == locationId) _state.update { it.copy(busy = false, message = errorText(e)) }
            }
        }
    }
}
