/*
 * Renders an editable settings form whose database and scanner fields live in local saveable
 * state, seeded from Prefs on first composition and written back to Prefs only when Save passes
 * its check. Until then, edits affect nothing outside this screen. The connection test reads the
 * port parsed from the port field, receives the host and result State holders, and shows its
 * result under the database fields. Section wraps each group in a titled card, and Field gives
 * every input the same single-line outlined text field.
 */
package am.ds.mobile.ui

import am.ds.mobile.R
import am.ds.mobile.data.DbConfig
import am.ds.mobile.data.Prefs
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NetworkCheck
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Database, scanner and update settings. The note about the next login is shown
 *  only when [showNextLoginHint] is true. */
@Composable
fun SettingsScreen(
    prefs: Prefs,
    showNextLoginHint: Boolean,
    onDone: () -> Unit,
    onBack: (() -> Unit)?,
) {
    // Keyed on the Prefs instance, so recompositions reuse the same snapshot; the saveable fields
    // below take their initial values from it only once and keep user edits across configuration
    // changes.
    val db = remember(prefs) { prefs.db }
    // The State holder is kept, not just delegated, because the holder itself is passed to
    // runConnectionTest; host reads and writes through the same holder.
    val hostState = rememberSaveable { mutableStateOf(db.host) }
    var host by hostState
    // A stored port of zero or below shows as an empty field, e.g. 0 becomes "" while 1234 becomes
    // "1234", so an unset port is not displayed as a number.
    var portText by rememberSaveable { mutableStateOf(if (db.port > 0) db.port.toString() else "") }
    var database by rememberSaveable { mutableStateOf(db.database) }
    var ssl by rememberSaveable { mutableStateOf(db.ssl) }
    var scanAction by rememberSaveable { mutableStateOf(prefs.scanAction) }
    var scanExtra by rememberSaveable { mutableStateOf(prefs.scanExtra) }
    // Plain remember, unlike the fields, so a save error message is dropped when the screen is
    // recreated.
    var message by remember { mutableStateOf<UiText?>(null) }
    // Held as a State holder so the test coroutine gets the holder itself; like message, it is not
    // saved across recreation.
    val testState = remember { mutableStateOf<UiText?>(null) }
    var testMessage by testState
    val scope = rememberCoroutineScope()

    Column(modifier = Modifier.fillMaxSize()) {
        DsTopBar(title = { Text(stringResource(R.string.settings_app)) }, onBack = onBack)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Section(stringResource(R.string.settings_db), Icons.Outlined.Storage) {
                // Changing the host clears any earlier test result, so a shown result never
                // belongs to a host that has since been edited.
                Field(host, { host = it; testMessage = null }, stringResource(R.string.settings_host))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Port and database share the row 1 to 2 by weight, overriding Field's default
                    // full width.
                    Field(
                        portText,
                        { portText = it.filter(Char::isDigit).take(5); testMessage = null },
                        stringResource(R.string.settings_port),
                        modifier = Modifier.weight(1f),
                        keyboard = KeyboardType.Number,
                    )
                    Field(
                        database,
                        { database = it },
                        stringResource(R.string.settings_database),
                        modifier = Modifier.weight(2f),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.settings_ssl),
                        modifier = Modifier.weight(1f),
                    )
                    Switch(checked = ssl, onCheckedChange = { ssl = it })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Enabled only for a non-blank host; an empty port or one parsing to zero,
                    // such as "000", shows the no-port error instead of starting a test.
                    OutlinedButton(
                        onClick = {
                            val port = portText.toIntOrNull()?.takeIf { it != 0 }
                            if (port == null) {
                                testMessage = UiText(R.string.settings_test_no_port, isError = true)
                            } else {
                                // Tests the unsaved field values as typed, with host untrimmed.
                                // The connect runs off the main thread and its result shows
                                // under the fields.
                                scope.launch { runConnectionTest(port, hostState, testState) }
                            }
                        },
                        enabled = host.isNotBlank(),
                    ) {
                        Icon(Icons.Outlined.NetworkCheck, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(R.string.settings_test))
                    }
                }
                // Carries only connection test results, separate from the save message further
                // down.
                MessageBar(testMessage, modifier = Modifier.fillMaxWidth())
                if (showNextLoginHint) {
                    Text(
                        text = stringResource(R.string.settings_next_login),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Section(stringResource(R.string.settings_scanner), Icons.Outlined.QrCodeScanner) {
                Text(
                    text = stringResource(R.string.settings_scan_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Field(
                    scanAction,
                    { scanAction = it },
                    stringResource(R.string.settings_scan_action),
                )
                Field(
                    scanExtra,
                    { scanExtra = it },
                    stringResource(R.string.settings_scan_extra),
                )
            }
            // UpdateSection takes no arguments, so it neither reads nor changes this form's
            // unsaved state.
            Section(stringResource(R.string.update_section), Icons.Outlined.SystemUpdate) {
                UpdateSection()
            }
            // Only the failed-save branch sets this message; a successful save leaves it unchanged
            // and hands control to onDone.
            MessageBar(message, modifier = Modifier.fillMaxWidth())
            Button(
                onClick = {
                    if (host.isBlank() || database.isBlank()) {
                        message = UiText(R.string.settings_required, isError = true)
                    } else {
                        // All prefs are written before onDone runs, so whatever onDone triggers
                        // sees the new values; host and database are trimmed, the scan fields are
                        // stored as typed.
                        prefs.db = DbConfig(
                            host = host.trim(),
                            port = portText.toIntOrNull() ?: 0,
                            database = database.trim(),
                            ssl = ssl,
                        )
                        prefs.scanAction = scanAction
                        prefs.scanExtra = scanExtra
                        onDone()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
            ) {
                Text(stringResource(R.string.settings_save))
            }
        }
    }
}

/**
 * Draws a card with an icon and title header row followed by the caller's content; the ColumnScope
 * receiver lets content use column modifiers such as weight.
 */
@Composable
private fun Section(
    title: String,
    icon: ImageVector,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    icon,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // Caller content follows the header in the same column, spaced 10dp apart like the
            // header itself.
            content()
        }
    }
}

/**
 * Forces single-line input with the chosen keyboard type; the default full-width modifier applies
 * unless a caller, such as the port and database row, passes its own.
 */
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboard: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = true,
        modifier = modifier,
    )
}
