package am.ds.mobile.ui

import am.ds.mobile.R
import am.ds.mobile.data.reg.Device
import am.ds.mobile.data.reg.RegResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Shown while the registration service does not allow this device: the name and id to pass on
 * to whoever registers it (selectable, so they can be copied), the last answer, and the two
 * requests: register ([onRegister]) and check again ([onCheckAgain]).
 */
@Composable
fun RegistrationScreen(
    result: RegResult?,
    busy: Boolean,
    onRegister: () -> Unit,
    onCheckAgain: () -> Unit,
) {
    val context = LocalContext.current
    val id = remember { Device.id(context) }
    Column(Modifier.fillMaxSize()) {
        DsTopBar(title = { Text(stringResource(R.string.reg_title)) })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.reg_intro), style = MaterialTheme.typography.bodyMedium)
            SelectionContainer {
                Column {
                    Text(stringResource(R.string.reg_device_name, Device.name))
                    Text(stringResource(R.string.reg_device_id, id))
                }
            }
            if (result != null) {
                MessageBar(
                    UiText(if (result.online) R.string.reg_refused else R.string.reg_offline, isError = true),
                    Modifier.fillMaxWidth(),
                )
                // The service's own words, when it gave any.
                if (result.online && result.message.isNotBlank()) {
                    Text(result.message, style = MaterialTheme.typography.bodySmall)
                }
            }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            Button(
                onClick = onRegister,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text(stringResource(R.string.reg_register)) }
            OutlinedButton(
                onClick = onCheckAgain,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.reg_check_again)) }
        }
    }
}
