/*
 * Builds a stock search screen: a header with a scan/search field, optional location-scope chips
 * and a removable code-filter chip, followed by a progress bar or spacer, a message bar, an
 * empty-state notice and a scrolling list of stock cards. Everything shown is read from
 * StockViewModel's state flow, and typed text, submits, hardware and field scans, scope changes
 * and filter clearing are all forwarded to the view model's methods. The view model is rebound to
 * the session when the session's location id changes. Tapping a card stores its item id in
 * saveable state, which shows ItemDetailsSheet until its dismiss callback clears the id.
 */
package am.ds.mobile.ui

import am.ds.mobile.R
import am.ds.mobile.Session
import am.ds.mobile.data.StockRow
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material.icons.outlined.Warehouse
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/** The scan-first stock search and pack browser. */
@Composable
fun StockScreen(session: Session) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the same view
    // model and its state survive recomposition.
    val vm: StockViewModel = viewModel()
    val locationId = session.location?.id
    // The effect is keyed on the location id rather than on the session, so bind runs again only
    // when that id changes, including to or from null.
    LaunchedEffect(locationId) { vm.bind(session) }

    val state by vm.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the open item id across configuration changes; null means no details
    // sheet is shown.
    var openItem by rememberSaveable { mutableStateOf<Int?>(null) }

    // Hardware scanner input goes through the same onScanned path as the field's scan action.
    HardwareScanner(onScan = vm::onScanned)

    Column(Modifier.fillMaxSize()) {
        Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
            Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 4.dp)) {
                ScanField(
                    value = state.input,
                    onValueChange = vm::setInput,
                    onSubmit = vm::submit,
                    onScan = vm::onScanned,
                    placeholder = stringResource(R.string.stock_search),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The scope chips appear only when the account has two or more locations.
                if (session.account.locations.size > 1) {
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Both chips read the same allLocations flag, so exactly one of them is
                        // selected at any time.
                        Chip(selected = !state.allLocations,
                            label = stringResource(R.string.stock_this_location)
                        ) { vm.setAllLocations(false) }
                        Chip(selected = state.allLocations,
                            label = stringResource(R.string.stock_all_locations)
                        ) { vm.setAllLocations(true) }
                    }
                }
                (state.filter as? StockFilter.Code)?.let { code ->
                    InputChip(
                        selected = true,
                        onClick = vm::clearFilter,
                        label = { Text(stringResource(R.string.stock_code_filter,
                            code.scan.gtin ?: code.scan.raw), maxLines = 1) },
                        trailingIcon = StockSlots.clearIcon,
                    )
                }
            }
        }

        // The spacer is 4dp, which keeps content below it from jumping by the full progress bar's
        // height when busy toggles.
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        else Spacer(Modifier.height(4.dp))

        // MessageBar is placed on every pass and receives the message even when it is null.
        MessageBar(state.message, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp))

        // Shown only when a loaded search returned nothing and no message is pending.
        if (state.loaded && state.rows.isEmpty() && !state.busy && state.message == null) {
            EmptyState()
        }

        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Rows are keyed by their list index rather than by itemId, so keys stay unique even
            // if several rows share an item.
            itemsIndexed(state.rows, key = { i, _ -> i }) { _, row ->
                StockCard(row, state.allLocations) { openItem = row.itemId }
            }
        }
    }

    // The sheet is composed only while openItem is non-null; its dismiss lambda resets the id to
    // null, which removes it.
    openItem?.let { itemId -> ItemDetailsSheet(session, itemId) { openItem = null } }
}

/**
 * Wraps FilterChip so a selected chip uses the primary and onPrimary colours.
 */
@Composable
private fun Chip(selected: Boolean, label: String, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = MaterialTheme.colorScheme.primary,
            selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
        ),
    )
}

@Composable
private fun EmptyState() {
    // The icon passes a null content description, so screen readers announce only the text below
    // it.
    Column(Modifier.fillMaxWidth().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Outlined.SearchOff, null, Modifier.padding(bottom = 8.dp),
            tint = MaterialTheme.colorScheme.outline)
        Text(stringResource(R.string.stock_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A stock row card; tapping it opens the item's details. */
@Composable
fun StockCard(row: StockRow, allLocations: Boolean, onClick: () -> Unit) {
    // The Surface overload taking onClick makes the whole card one clickable target.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        shadowElevation = 1.dp,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width left after the quantity badge, so
            // long names wrap instead of pushing the badge aside.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(row.name, fontWeight = FontWeight.SemiBold, maxLines = 3,
                    style = MaterialTheme.typography.bodyLarge)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // isNullOrBlank skips both a missing barcode and one made only of whitespace.
                    if (!row.barcode.isNullOrBlank()) BarcodeTag(row.barcode)
                    row.expiry?.let {
                        // The expiry date is formatted with DATE_FORMAT, and its colour comes from
                        // expiryColor applied to the same date.
                        Meta(Icons.Outlined.Event, it.format(DATE_FORMAT), expiryColor(it))
                    }
                    // Location counts show only in all-locations mode and only above one: a count
                    // of 3 shows, while a count of 1, or any count in this-location mode, shows
                    // nothing.
                    if (allLocations && row.locationCount > 1) {
                        Meta(Icons.Outlined.Warehouse,
                            stringResource(R.string.stock_locations, row.locationCount))
                    }
                }
            }
            // The badge gets the row's quant and inPack values and sits after the text column with
            // 10dp of leading padding.
            QtyBadge(row.quant, row.inPack, Modifier.padding(start = 10.dp))
        }
    }
}
