package am.ds.mobile.ui

import am.ds.mobile.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * User and password, filled from the last user and the password saved for them; the settings
 * button asks for the host and the sa password first ([onSaUnlock]).
 */
@Composable
fun LoginScreen(
    host: String,
    lastUser: String,
    savedPassword: String,
    busy: Boolean,
    error: UiText?,
    saBusy: Boolean,
    saError: UiText?,
    onSaUnlock: (String, String) -> Unit,
    clearSaError: () -> Unit,
    onLogin: (String, String, Boolean) -> Unit,
) {
    var user by rememberSaveable { mutableStateOf(lastUser) }
    var password by rememberSaveable { mutableStateOf(savedPassword) }
    // A saved password means the user chose to keep it last time.
    var remember by rememberSaveable { mutableStateOf(savedPassword.isNotEmpty()) }
    var showSa by rememberSaveable { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Image(painterResource(R.drawable.ic_brand), null, Modifier.size(72.dp))
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = user,
            onValueChange = { user = it },
            label = { Text(stringResource(R.string.login_user)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        PasswordField(password, { password = it }, stringResource(R.string.login_password))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.login_remember), Modifier.weight(1f))
            Switch(checked = remember, onCheckedChange = { remember = it })
        }
        MessageBar(error, Modifier.fillMaxWidth())
        Button(
            onClick = { onLogin(user, password, remember) },
            enabled = !busy && user.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) {
            if (busy) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            else Text(stringResource(R.string.login_button))
        }
        TextButton(onClick = { clearSaError(); showSa = true }) {
            Text(stringResource(R.string.settings_title))
        }
    }
    if (showSa) SaDialog(host, saBusy, saError, onSaUnlock) { clearSaError(); showSa = false }
}

/** Host and sa password; the settings open only once the sa login succeeds. */
@Composable
private fun SaDialog(
    host: String,
    busy: Boolean,
    error: UiText?,
    onUnlock: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    var saHost by rememberSaveable { mutableStateOf(host) }
    var password by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = saHost,
                    onValueChange = { saHost = it },
                    label = { Text(stringResource(R.string.settings_host)) },
                    singleLine = true,
                )
                PasswordField(password, { password = it }, stringResource(R.string.login_sa_password))
                MessageBar(error, Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            TextButton({ onUnlock(saHost, password) }, enabled = !busy && saHost.isNotBlank()) {
                Text(stringResource(R.string.login_button))
            }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
}
