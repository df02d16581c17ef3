/*
 * Shows one item's details in a full-height modal bottom sheet. ItemDetailsSheet loads the item
 * through session.repo for every location of the account and keeps the result or the error in
 * state tied to itemId. It then shows the error, a spinner, or DetailsContent. DetailsContent
 * splits the item's fields into two highlighted facts (AtgCode, Producer) and a list of the
 * remaining fields. It also shows the stock table and the barcode chips, which copy the barcode
 * when tapped.
 */
package am.ds.mobile.ui

import am.ds.mobile.R
import am.ds.mobile.Session
import am.ds.mobile.data.ItemDetails
import am.ds.mobile.data.ItemField
import am.ds.mobile.data.Qty
import am.ds.mobile.data.StockRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemDetailsSheet(session: Session, itemId: Int, onDismiss: () -> Unit) {
    // Keying remember on itemId resets both values when a different item is opened, so the
    // previous item's details or error never show while the new one loads.
    var details by remember(itemId) { mutableStateOf<ItemDetails?>(null) }
    var error by remember(itemId) { mutableStateOf<UiText?>(null) }

    // The effect restarts whenever itemId changes, which cancels any load still running for the
    // old id.
    LaunchedEffect(itemId) {
        try {
            // The query covers the ids of every location on the account, so stock rows may come
            // from several locations.
            details = session.repo.itemDetails(itemId, session.account.locations.map { it.id })
        } catch (e: Exception) {
            // After a failure, details stays null and error stays set for this itemId, so the
            // sheet keeps showing the message until itemId changes.
            error = errorText(e)
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // Error is checked before the null test on details, so a failed load shows its message
        // instead of a spinner that never stops.
        when {
            // The `!!` is needed because a delegated `var` cannot be smart-cast after the null
            // check.
            error != null -> MessageBar(error!!, Modifier.fillMaxWidth().padding(16.dp))
            details == null -> Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            else -> DetailsContent(details!!, session.account.locations.size > 1)
        }
    }
}

@Composable
private fun DetailsContent(details: ItemDetails, showLocation: Boolean) {
    // Only the first AtgCode and the first Producer pair feed the fact cards.
    val atgCode = details.fields.firstOrNull { it.first == ItemField.AtgCode }?.second
    val producer = details.fields.firstOrNull { it.first == ItemField.Producer }?.second
    // Every AtgCode and Producer entry is removed here, so duplicates of them show nowhere. The
    // other fields keep their order from details.fields.
    val otherFields = details.fields.filter { it.first != ItemField.AtgCode && it.first != ItemField.Producer }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // ── Hero ──
        item {
            Text(details.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.details_code, details.id),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
        }

        // ── Quick facts ──
        if (atgCode != null || producer != null) {
            item {
                // With both facts present the weights are 1 : 1.6, giving the producer 1.6 / 2.6 ≈
                // 62% of the row. A single fact gets weight 1 and fills the row alone.
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (atgCode != null) Fact(stringResource(R.string.field_atg_code), atgCode, Modifier.weight(1f))
                    if (producer != null) Fact(stringResource(R.string.field_producer), producer, Modifier.weight(if (atgCode != null) 1.6f else 1f))
                }
            }
        }

        // ── Stock ──
        item { SectionHeader(stringResource(R.string.details_stock)) }
        item {
            StockTable(details.stock, details.inPack, showLocation)
        }

        // ── Barcodes ──
        if (details.barcodes.isNotEmpty()) {
            item { SectionHeader(stringResource(R.string.details_barcodes)) }
            item {
                val context = LocalContext.current
                // Passing a literal "%s" keeps a placeholder in the resolved string. The click
                // lambda is not composable and cannot call stringResource, so it fills in the
                // barcode later with String.format.
                val copiedFmt = stringResource(R.string.copied, "%s")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A barcode is highlighted and labelled as main only if it equals
                    // details.mainBarcode. If mainBarcode is not in the list, no chip is marked.
                    details.barcodes.forEach { barcode ->
                        val main = barcode == details.mainBarcode
                        Column(horizontalAlignment = Alignment.Start) {
                            BarcodeTag(barcode, highlighted = main, outlined = true) {
                                // The toast text and the copied value are built per click, so each
                                // chip copies its own barcode.
                                val msg = String.format(copiedFmt, barcode)
                                copyToClipboard(context, barcode, msg)
                            }
                            if (main) {
                                Text(
                                    stringResource(R.string.details_main),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.padding(start = 4.dp, top = 2.dp),
                                )
                            }
                        }
                    }
                }
                // The hint sits in the same lazy item, so it always appears directly under the
                // chips.
                Text(
                    stringResource(R.string.details_copy_hint),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }

        // ── All characteristics ──
        if (otherFields.isNotEmpty()) {
            item { SectionHeader(stringResource(R.string.details_item)) }
            item {
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceContainerLow,
                ) {
                    Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
                        // Each entry is a (field, value) pair destructured here. Dividers go only
                        // between rows, never above the first one.
                        otherFields.forEachIndexed { index, (field, value) ->
                            if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The label column is a fixed 140dp wide, so values line up across
                                // rows. The value takes the rest of the width and wraps when long.
                                Text(
                                    stringResource(field.label()),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.width(140.dp),
                                )
                                Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionHeader(title: String) {
    // The 14dp top padding adds to the list's 6dp item spacing to separate sections visually.
    Text(
        title,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 14.dp, bottom = 2.dp),
    )
}

/**
 * The caller's modifier carries the row weight, so the card's width is set by the Row in
 * DetailsContent.
 */
@Composable
private fun Fact(label: String, value: String, modifier: Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(
                label,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.75f),
            )
            Text(
                value,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
    }
}

/**
 * Declared on RowScope so it can apply Modifier.weight. The weights passed in (1.6, 1, 1) must
 * match the data row columns below, or the headers drift out of line.
 */
@Composable
private fun RowScope.HeadCell(text: String, weight: Float, align: TextAlign = TextAlign.Start) {
    Text(
        text,
        modifier = Modifier.weight(weight),
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        textAlign = align,
    )
}

@Composable
private fun StockTable(stock: List<StockRow>, inPack: Int, showLocation: Boolean) {
    val cs = MaterialTheme.colorScheme
    // An empty list shows a single line of text instead of a table with headers and no rows.
    if (stock.isEmpty()) {
        Text(stringResource(R.string.details_no_stock), color = cs.onSurfaceVariant)
        return
    }
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = cs.surfaceContainerLowest,
        shadowElevation = 1.dp,
    ) {
        Column {
            Surface(color = cs.primary, contentColor = cs.onPrimary) {
                Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    HeadCell(stringResource(R.string.col_lot), 1.6f)
                    HeadCell(stringResource(R.string.col_exp), 1f)
                    HeadCell(stringResource(R.string.col_qty), 1f, TextAlign.End)
                }
            }
            // One row per StockRow in the given order, with a divider between consecutive rows.
            stock.forEachIndexed { index, row ->
                if (index > 0) HorizontalDivider(color = cs.outlineVariant.copy(alpha = 0.5f))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1.6f)) {
                        // A missing lot shows as a dash so the column never collapses.
                        Text(row.lot ?: "—", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                        // The location name appears only when the account has more than one
                        // location and the row has a name.
                        if (showLocation && row.locationName != null) {
                            Text(row.locationName, style = MaterialTheme.typography.labelSmall, color = cs.onSurfaceVariant)
                        }
                    }
                    // A missing expiry shows a dash in the muted color. A present expiry is
                    // formatted with DATE_FORMAT and colored by expiryColor.
                    Text(
                        row.expiry?.format(DATE_FORMAT) ?: "—",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                        color = row.expiry?.let { expiryColor(it) } ?: cs.onSurfaceVariant,
                        modifier = Modifier.weight(1f),
                    )
                    // Quantities are formatted with the pack size. A negative quantity, for
                    // example -2, is drawn in the error color.
                    Text(
                        Qty.format(row.quant, inPack),
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Bold,
                        color = if (row.quant.signum() < 0) cs.error else cs.onSurface,
                        textAlign = TextAlign.End,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // The total row appears only with two or more rows, since with one row it would repeat
            // that row's quantity.
            if (stock.size > 1) {
                Surface(color = cs.primaryContainer, contentColor = cs.onPrimaryContainer) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
                        // Weight 2.6 equals the lot (1.6) and expiry (1) columns combined, so the
                        // total lines up under the quantity column.
                        Text(
                            stringResource(R.string.details_total),
                            modifier = Modifier.weight(2.6f),
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The sum is exact in BigDecimal. For example, rows of 2.5 and -1 give
                        // 1.5, which is then formatted like the row quantities.
                        val total = stock.fold(BigDecimal.ZERO) { acc, r -> acc + r.quant }
                        Text(
                            Qty.format(total, inPack),
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.End,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The `when` has no else branch, so a new ItemField constant fails to compile until it gets a
 * label. The returned id is resolved with stringResource in the characteristics list.
 */
private fun ItemField.label(): Int = when (this) {
    ItemField.AtgCode -> R.string.field_atg_code
    ItemField.GroupCode -> R.string.field_group_code
    ItemField.OtherCodes -> R.string.field_other_codes
    ItemField.Producer -> R.string.field_producer
    ItemField.Group -> R.string.field_group
    ItemField.Subgroup -> R.string.field_subgroup
    ItemField.Unit -> R.string.field_unit
    ItemField.InPack -> R.string.field_in_pack
    ItemField.InBox -> R.string.field_in_box
    ItemField.PriceRet -> R.string.field_price_ret
    ItemField.Description -> R.string.field_description
}
