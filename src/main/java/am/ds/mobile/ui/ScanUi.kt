package am.ds.mobile.ui

import am.ds.mobile.DsApp
import am.ds.mobile.data.Qty
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Dates as the shop writes them, e.g. 31.12.2027. */
internal val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/** Expiry within this many days counts as near. */
private const val NEAR_EXPIRY_DAYS = 90L

/**
 * The search field of the scan-first screens. A scanner that types into the field ends its code
 * with a line break; such input goes to [onScan] as one code instead of into the text. Hardware
 * scans caught before the field (ScanKeys, broadcasts) come through [HardwareScanner], which the
 * screen holds itself.
 */
@Composable
internal fun ScanField(
    value: String,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onScan: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { text ->
            val end = text.indexOfAny(charArrayOf('\n', '\r'))
            if (end < 0) onValueChange(text)
            else text.substring(0, end).trim().takeIf { it.isNotEmpty() }?.let(onScan)
        },
        modifier = modifier,
        placeholder = { Text(placeholder, maxLines = 1) },
        leadingIcon = { Icon(Icons.Outlined.Search, null) },
        trailingIcon = if (value.isEmpty()) null else {
            { IconButton(onClick = { onValueChange("") }) { StockSlots.clearIcon() } }
        },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
        ),
    )
}

/**
 * Hands every hardware scan to [onScan] while on screen: keyboard-wedge scans that MainActivity
 * routes through ScanKeys, and the scanner app's broadcast set in Settings. ScanKeys holds keys
 * back only while something collects the flow, so outside these screens typing stays typing.
 */
@Composable
internal fun HardwareScanner(onScan: (String) -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as DsApp
    // The latest callback is used without restarting the collector or re-registering.
    val current by rememberUpdatedState(onScan)

    LaunchedEffect(app) { app.keyboardScans.collect { current(it) } }

    DisposableEffect(context) {
        // Read on entering the screen, so a change in Settings applies when the screen is shown again.
        val action = app.prefs.scanAction
        val extra = app.prefs.scanExtra
        if (action.isBlank()) return@DisposableEffect onDispose {}
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                intent.getStringExtra(extra)?.let { current(it) }
            }
        }
        // Exported: the broadcast comes from the scanner's own app.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(action), ContextCompat.RECEIVER_EXPORTED)
        onDispose { context.unregisterReceiver(receiver) }
    }
}

/** A barcode in monospace; [highlighted] marks the main one, [onClick] makes it tappable. */
@Composable
internal fun BarcodeTag(
    code: String,
    highlighted: Boolean = false,
    outlined: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    val cs = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(6.dp)
    var mod = Modifier.clip(shape)
        .background(if (highlighted) cs.primaryContainer else cs.surfaceContainerHigh)
    if (outlined) mod = mod.border(1.dp, if (highlighted) cs.primary else cs.outlineVariant, shape)
    if (onClick != null) mod = mod.clickable(onClick = onClick)
    Text(
        code,
        modifier = mod.padding(horizontal = 8.dp, vertical = 3.dp),
        style = MaterialTheme.typography.labelMedium,
        fontFamily = FontFamily.Monospace,
        color = if (highlighted) cs.onPrimaryContainer else cs.onSurfaceVariant,
    )
}

/** A small icon and text pair for a card's secondary facts. */
@Composable
internal fun Meta(icon: ImageVector, text: String, color: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(16.dp).padding(end = 2.dp), tint = color)
        Text(text, style = MaterialTheme.typography.labelMedium, color = color)
    }
}

/** The quantity in packs and pieces; a negative quantity shows in the error colours. */
@Composable
internal fun QtyBadge(quant: BigDecimal, inPack: Int, modifier: Modifier = Modifier) {
    val negative = quant.signum() < 0
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        color = if (negative) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.primaryContainer,
        contentColor = if (negative) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Text(
            Qty.format(quant, inPack),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/** Expired: minus tone; within [NEAR_EXPIRY_DAYS]: warning tone; later: plus tone. */
@Composable
internal fun expiryColor(date: LocalDate): Color {
    val dark = isSystemInDarkTheme()
    val today = LocalDate.now()
    return when {
        date.isBefore(today) -> if (dark) MinusDark else MinusLight
        !date.isAfter(today.plusDays(NEAR_EXPIRY_DAYS)) -> if (dark) WarnDark else WarnLight
        else -> if (dark) PlusDark else PlusLight
    }
}

/** Puts [text] on the clipboard and says so with [message]. */
internal fun copyToClipboard(context: Context, text: String, message: String) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(text, text))
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
