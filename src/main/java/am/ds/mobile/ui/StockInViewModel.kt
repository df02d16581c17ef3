/*
 * Runs the screen for incoming stock documents. The top-level helpers turn an entry's invoice
 * price into a cost with VAT and into suggested retail and wholesale prices. StockInViewModel
 * keeps one InState flow, and every action replaces it through copy. bind fixes the location and
 * refresh loads pricing and recent documents. create or open puts a document in doc. lookup, pick
 * and startEntry then fill entry, and register posts the line and reloads the lines. busy blocks
 * overlapping lookups and registrations, and each focus change increments the second value of the
 * focus pair, so repeating the same target still counts as a new value.
 */
package am.ds.mobile.ui

import am.ds.mobile.DsApp
import am.ds.mobile.R
import am.ds.mobile.Session
import am.ds.mobile.data.Gs1
import am.ds.mobile.data.InDoc
import am.ds.mobile.data.InPrices
import am.ds.mobile.data.InPricing
import am.ds.mobile.data.ItemInfo
import am.ds.mobile.data.NewInLine
import am.ds.mobile.data.Qty
import am.ds.mobile.data.ScanCode
import am.ds.mobile.data.Supplier

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import java.math.BigDecimal
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Себестоимость по закупочной цене с учётом НДС документа;
 * null, если цена не разобрана или нет документа либо настроек цен.
 */
internal fun InEntry.cost(doc: InDoc?, p: InPricing?): BigDecimal? {
    // The purchase price is checked first, then the document, then pricing; if any of the three is
    // missing, the result is null.
    val purchase = priceInv.toPrice() ?: return null
    doc ?: return null
    // Combines the document's VAT rate and its included flag with the pricing's vatPayer setting.
    return p?.let { InPrices.cost(purchase, doc.vat, doc.vatIncluded, it.vatPayer) }
}

/** Предлагаемая розничная цена от себестоимости. */
internal fun InEntry.suggestedRetail(doc: InDoc?, p: InPricing?): BigDecimal? {
    val cost = cost(doc, p) ?: return null
    return p?.let { InPrices.retail(cost, item, it) }
}

/**
 * Suggests a wholesale price from the cost; it is null whenever cost is null, just as for retail.
 */
internal fun InEntry.suggestedWholesale(doc: InDoc?, p: InPricing?): BigDecimal? {
    val cost = cost(doc, p) ?: return null
    return p?.let { InPrices.wholesale(cost, item, it) }
}

/** Разбирает цену, допуская десятичную запятую; пустая строка и отрицательное значение дают null. */
internal fun String.toPrice(): BigDecimal? =
    trim().replace(',', '.').takeIf { it.isNotEmpty() }?.toBigDecimalOrNull()
        ?.takeIf { it.signum() >= 0 }

/**
 * Example: 12.500 gives "12.5", and 100 gives "100" instead of the "1E+2" that stripTrailingZeros
 * alone would print.
 */
internal fun BigDecimal.plain(): String = stripTrailingZeros().toPlainString()

class StockInViewModel(app: Application) : AndroidViewModel(app) {

    private val ds: DsApp
        get() = getApplication()

    // The session is read on every access; while it is null, every action that needs repo returns
    // without doing anything.
    private val session: Session? get() = ds.session.value

    private val _state = MutableStateFlow(InState())
    val state: StateFlow<InState> = _state.asStateFlow()

    // Set only by bind; async jobs compare the location they captured with it before writing
    // results.
    private var locationId: Int? = null
    // Holds only the pending debounced search, so that the next keystroke can cancel it.
    private var supplierJob: Job? = null

    fun bind(session: Session) {
        val loc = session.location?.id ?: return
        // Rebinding to the same location keeps the current state and does not reload.
        if (locationId == loc) return
        locationId = loc
        // The reset also clears pricing, so refresh fetches pricing again for the new location.
        _state.value = InState()
        refresh()
    }

    fun refresh() {
        val repo = session?.repo ?: return
        val loc = locationId ?: return
        viewModelScope.launch {
            _state.update { it.copy(loading = true, message = null) }
            try {
                // Pricing is fetched once and then kept; the document list is reloaded every time.
                val pricing = if (_state.value.pricing != null) _state.value.pricing
                              else repo.inPricing(loc)
                // Loads documents for the last DAYS days at the location.
                val docs = repo.inDocs(loc, DAYS)
                // An answer for a location left meanwhile is dropped, as bind has reset the state.
                if (loc != locationId) return@launch
                _state.update { it.copy(docs = docs, pricing = pricing, loading = false) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it does not show up as an error message.
                throw e
            } catch (e: Exception) {
                // A failure for a location that is no longer bound is ignored, like a stale
                // success.
                if (loc == locationId) _state.update { it.copy(loading = false, message = errorText(e)) }
            }
        }
    }

    // ---------- new document ----------

    fun openNew() {
        // Only a configured rate of 20 is carried over as the default; anything else starts at 0.
        val vat = if (_state.value.pricing?.defaultVat == 20) 20 else 0
        // Any earlier form is replaced, and the supplier list is loaded at once with an empty
        // query, without the delay.
        _state.update { it.copy(form = NewInForm(vat = vat)) }
        searchSuppliers("")
    }

    fun closeNew() = _state.update { it.copy(form = null) }

    fun setSupplierQuery(text: String) {
        _state.update { s -> s.copy(form = s.form?.copy(query = text)) }
        supplierJob?.cancel()
        // Debounce: each change cancels the pending job, so typing "ab" quickly starts only one
        // search, 400 ms after the "b".
        supplierJob = viewModelScope.launch {
            delay(400)
            searchSuppliers(text)
        }
    }

    private fun searchSuppliers(text: String) {
        val repo = session?.repo ?: return
        viewModelScope.launch {
            // Uses form?.copy, so if the form was closed in the meantime these updates leave it
            // null.
            _state.update { s -> s.copy(form = s.form?.copy(searching = true)) }
            try {
                val list = repo.suppliers(searchWords(text))
                _state.update { s -> s.copy(form = s.form?.copy(searching = false, suppliers = list)) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { s ->
                    s.copy(form = s.form?.copy(searching = false, message = errorText(e)))
                }
            }
        }
    }

    fun pickSupplier(supplier: Supplier) =
        _state.update { it.copy(form = it.form?.copy(selected = supplier)) }

    fun setVat(vat: Int) = _state.update { it.copy(form = it.form?.copy(vat = vat)) }

    fun setVatIncluded(on: Boolean) = _state.update { it.copy(form = it.form?.copy(vatIncluded = on)) }

    // Invoice numbers are capped at 50 characters and comments at 300.
    fun setInvoice(text: String) =
        _state.update { it.copy(form = it.form?.copy(invoice = text.take(50))) }

    fun setComment(text: String) =
        _state.update { it.copy(form = it.form?.copy(comment = text.take(300))) }

    fun create() {
        val repo = session?.repo ?: return
        val loc = locationId ?: return
        val form = _state.value.form ?: return
        val supplier = form.selected ?: return
        // busy stops a second tap from creating a second document while one request is running.
        if (form.busy) return

        viewModelScope.launch {
            // Writes back the form as it was captured when create was called, now marked busy.
            _state.update { s -> s.copy(form = form.copy(busy = true, message = null)) }
            try {
                // A blank invoice or comment is sent as null.
                val doc = repo.createInDoc(
                    locationId = loc,
                    supplierId  = supplier.id,
                    invoice     = form.invoice.trim().takeIf { it.isNotEmpty() },
                    comment     = form.comment.trim().takeIf { it.isNotEmpty() },
                    vat         = form.vat,
                    vatIncluded = form.vatIncluded,
                )
                // Open the new document right away.
                _state.update { s ->
                    s.copy(
                        form = null, doc = doc, lines = emptyList(),
                        input = "", results = emptyList(), entry = null,
                        docs = listOf(doc) + s.docs,
                        focus = InFocus.Scan to s.focus.second + 1,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The form stays open with the error and busy cleared, so the user can try again.
                _state.update { s -> s.copy(form = s.form?.copy(busy = false, message = errorText(e))) }
            }
        }
    }

    // ---------- document ----------

    fun open(doc: InDoc) {
        val repo = session?.repo ?: return
        _state.update {
            // The previous document's lines and entry are cleared at once; lines stay empty until
            // the fetch returns.
            it.copy(message = null, doc = doc, lines = emptyList(), input = "", results = emptyList(), entry = null)
        }
        viewModelScope.launch {
            try {
                val lines = repo.inLines(doc.id)
                // Incrementing the counter makes the UI see a new focus request even when Scan was
                // already the target.
                _state.update { s -> s.copy(lines = lines, focus = InFocus.Scan to s.focus.second + 1) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { s -> s.copy(message = errorText(e)) }
            }
        }
    }

    fun closeDoc() {
        _state.update {
            it.copy(message = null, doc = null, lines = emptyList(), input = "", results = emptyList(), entry = null)
        }
        // Reloads the list so that changes made inside the document show up.
        refresh()
    }

    // ---------- scanning ----------

    fun setInput(text: String) {
        // Clearing the input also clears the matches.
        _state.update { s ->
            s.copy(input = text, results = if (text.isBlank()) emptyList() else s.results)
        }
    }

    fun submit() {
        val text = _state.value.input.trim()
        // Blank input is ignored; typed text is trimmed before lookup, but scanner text is passed
        // as it is.
        if (text.isNotEmpty()) lookup(text, fromScanner = false)
    }

    fun onScanned(raw: String) {
        // A scan replaces whatever was typed.
        _state.update { s -> s.copy(input = "") }
        lookup(raw, fromScanner = true)
    }

    private fun lookup(text: String, fromScanner: Boolean) {
        val repo = session?.repo ?: return
        val doc = _state.value.doc ?: return
        // Input is ignored on a closed document or while another request is busy.
        if (doc.closed || _state.value.busy) return
        val scan = Gs1.parse(text)
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null) }
            try {
                // Typed text that is not all digits is only searched by name, not by code.
                val gtinAsWord = !fromScanner && !scan.isGs1 && scan.raw.any { !it.isDigit() }
                // Example: typed "milk" skips the code lookup and goes to name search, typed
                // "4600123" is looked up by code first, and a scanned "ABC" is looked up by code
                // only.
                val ids = if (gtinAsWord) emptyList() else repo.itemIdsByCode(scan)
                when {
                    // If the code matches several items, the first one is used.
                    ids.isNotEmpty() -> startEntry(ids.first(), scan)
                    fromScanner || scan.isGs1 -> {
                        // The message shows the GTIN if one was parsed, otherwise the raw text.
                        val code = scan.gtin ?: scan.raw
                        _state.update {
                            it.copy(busy = false, message = UiText(R.string.in_item_not_found, listOf(code), isError = true), results = emptyList())
                        }
                    }
                    else -> {
                        val items = repo.searchItems(searchWords(text))
                        when (items.size) {
                            0 -> _state.update {
                                it.copy(busy = false, message = UiText(R.string.in_item_not_found, listOf(scan.gtin ?: scan.raw), isError = true), results = emptyList())
                            }
                            // An item found by name has no scan, so no lot or expiry is prefilled.
                            1 -> startEntry(items[0].id, null)
                            else -> _state.update {
                                // Several matches are shown for picking, and any open entry is
                                // closed.
                                it.copy(busy = false, results = items, entry = null)
                            }
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(busy = false, message = errorText(e)) }
            }
        }
    }

    fun pick(item: ItemInfo) {
        viewModelScope.launch {
            // pick does not check busy; startEntry clears the flag when it succeeds.
            _state.update { it.copy(busy = true) }
            try {
                startEntry(item.id, null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(busy = false, message = errorText(e)) }
            }
        }
    }

    /**
     * Loads the item and opens the register form, prefilled with the last invoice price and the
     * scanned lot and expiry; focus moves to the quantity.
     */
    private suspend fun startEntry(itemId: Int, scan: ScanCode?) {
        val repo = session?.repo ?: return
        val loc = locationId ?: return
        // The item is loaded for this location, including its last invoice and shelf prices.
        val item = repo.inItem(itemId, loc)
        _state.update { s ->
            s.copy(
                busy = false, results = emptyList(), input = "",
                entry = InEntry(
                    item = item, scan = scan,
                    priceInv = item.lastPriceInv?.plain().orEmpty(),
                    lot = scan?.lot.orEmpty().take(30),
                    exp = scan?.expiryText.orEmpty(),
                ),
                focus = InFocus.Qty to s.focus.second + 1,
            )
        }
    }

    // Sends focus back to the scan field.
    fun cancelEntry() = _state.update { it.copy(entry = null, focus = InFocus.Scan to it.focus.second + 1) }

    // When no entry is open, the edit leaves the state unchanged.
    private fun edit(f: InEntry.() -> InEntry) =
        _state.update { s -> s.copy(entry = s.entry?.f()) }

    // Example: "1 2,5x" with max 9 becomes "12,5", and toPrice later reads the comma as a decimal
    // point.
    private fun String.number(max: Int) = filter { it.isDigit() || it == '.' || it == ',' }.take(max)

    fun setPacks(t: String) = edit { copy(packs = t.number(9)) }
    fun setPriceInv(t: String) = edit { copy(priceInv = t.number(12)) }
    // The edited flags make register use the typed price in place of the suggested one.
    fun setPriceRet(t: String) = edit { copy(priceRet = t.number(12), priceRetEdited = true) }
    fun setPriceWs(t: String) = edit { copy(priceWs = t.number(12), priceWsEdited = true) }
    fun setLot(t: String) = edit { copy(lot = t.take(30)) }
    // Keeps at most 7 characters from digits, '.', '/' and '-', for example "12/2026".
    fun setExp(t: String) = edit { copy(exp = t.filter { it.isDigit() || it == '.' || it == '/' || it == '-' }.take(7)) }

    fun register() {
        val s = _state.value
        val repo = session?.repo ?: return
        val loc = locationId ?: return
        val doc = s.doc ?: return
        val entry = s.entry ?: return
        if (s.busy) return

        // The quantity must be positive and the invoice price present.
        val packs = entry.packs.toPrice()?.takeIf { it.signum() > 0 }
        // Example: "0" or "" gives in_need_qty, while "1,5" is read as 1.5 packs.
        if (packs == null) return registerFail(R.string.in_need_qty)
        val priceInv = entry.priceInv.toPrice()
        if (priceInv == null) return registerFail(R.string.in_need_price)
        // A blank expiry is allowed; non-blank text goes through parseExpiry along with the
        // scanned GS1 date and its text, and an unparsed result stops with in_bad_exp.
        val exp = if (entry.exp.isBlank()) null
                  else InPrices.parseExpiry(entry.exp, InPrices.gs1Date(entry.scan?.expiry), entry.scan?.expiryText)
                      ?: return registerFail(R.string.in_bad_exp)

        // Without a cost the pricing is reloaded instead of saving the line.
        val cost = entry.cost(doc, s.pricing) ?: return refresh()
        // Order of choice: an edited value that parses, then the suggestion, then the item's
        // current price. An edited but emptied field falls back to the suggestion.
        val retail = if (entry.priceRetEdited) entry.priceRet.toPrice() else null
        val priceRet = retail ?: entry.suggestedRetail(doc, s.pricing) ?: entry.item.priceRet
        val wholesale = if (entry.priceWsEdited) entry.priceWs.toPrice() else null
        val priceWs = wholesale ?: entry.suggestedWholesale(doc, s.pricing) ?: entry.item.priceWs

        // The quantity is sent as packs in quant, and quantSht is always 0.
        val newLine = NewInLine(
            orderId     = doc.id,
            itemId      = entry.item.id,
            barcode     = entry.item.barcode,
            quant       = packs,
            quantSht    = 0,
            priceInv    = priceInv,
            cost        = cost,
            priceRet    = priceRet,
            priceWs     = priceWs,
            lot         = entry.lot.trim().takeIf { it.isNotEmpty() },
            expiry      = exp,
        )
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null) }
            try {
                // The server returns the updated document, and the lines are then fetched again
                // instead of being patched locally.
                val updated = repo.addInLine(newLine, loc)
                val lines = repo.inLines(doc.id)
                _state.update { st ->
                    st.copy(
                        busy = false, entry = null,
                        doc = updated, lines = lines,
                        // Replace the updated document in the list.
                        docs = st.docs.map { if (it.id == updated.id) updated else it },
                        message = UiText(R.string.in_added, listOf(entry.item.name, Qty.format(packs, entry.item.inPack))),
                        focus = InFocus.Scan to st.focus.second + 1,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(busy = false, message = errorText(e)) }
            }
        }
    }

    // Returns Unit, so the validation checks above can use it as `return registerFail(...)`.
    private fun registerFail(res: Int) =
        _state.update { it.copy(message = UiText(res, isError = true)) }

    companion object {
        const val DAYS = 7
    }
}
