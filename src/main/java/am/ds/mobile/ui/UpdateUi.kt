/*
 * Compose views over the updater's state flow. UpdateSection shows the installed version, a status
 * line for each UpdateState, a check button and an install button. UpdateDialog shows the result
 * of a check, and UpdateOffer prompts app-wide when an update is Available. All three collect
 * app.updater.state with the lifecycle and recompose on each change. Both install buttons go
 * through installOrAsk, which either installs or opens the permission screen and calls back.
 */
package am.ds.mobile.ui

import am.ds.mobile.DsApp
import am.ds.mobile.R
import am.ds.mobile.data.UpdateState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import java.io.File

/**
 * Self-update controls and the update prompts. All update behaviour lives in
 * [am.ds.mobile.data.Updater]; these are thin views over its state.
 */
@Composable
fun UpdateSection() {
    // The cast requires the application object to be a DsApp; any other application class throws
    // ClassCastException here.
    val app = LocalContext.current.applicationContext as DsApp
    // The scope belongs to this composition, so a check launched from the button is cancelled if
    // the section leaves the screen.
    val scope = rememberCoroutineScope()
    val state by app.updater.state.collectAsStateWithLifecycle()
    // Read at tap time and passed into check, so the check uses whatever allowUpdate holds when
    // the button is pressed.
    val allowed by app.allowUpdate.collectAsStateWithLifecycle()
    // Plain remember, not saveable: the hint flag is lost on recreation, and nothing here resets
    // it to false once set.
    var installAsked by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.update_installed,
                app.updater.installedVersionName, app.updater.installedVersionCode),
            style = MaterialTheme.typography.bodyMedium,
        )

        when (val s = state) {
            UpdateState.Idle -> Unit
            UpdateState.Checking -> LinearProgressIndicator(
                Modifier.fillMaxWidth().padding(vertical = 8.dp))
            UpdateState.UpToDate -> Text(stringResource(R.string.update_up_to_date),
                style = MaterialTheme.typography.bodySmall)
            UpdateState.NotAllowed -> Text(stringResource(R.string.update_not_allowed),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error)
            is UpdateState.Failed -> Text(stringResource(R.string.update_failed, s.message),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error)
            is UpdateState.Available -> Text(
                stringResource(R.string.update_available, s.versionName),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary)
            is UpdateState.Downloading -> {
                // A total of 0 or less would divide by zero or give a meaningless ratio, so
                // progress shows as 0 instead. For example, 524288 of 2097152 bytes gives 0.25.
                val fraction =
                    if (s.total > 0) s.received.toFloat() / s.total else 0f
                // The first division is Long division, so any remainder below 1 KiB is dropped.
                // For example, 3146000 bytes becomes 3072 KiB, then 3.0.
                val kb = 1024L
                // Byte counts shown in megabytes.
                Text(stringResource(R.string.update_downloading,
                    s.received / kb / 1024.0, s.total / kb / 1024.0),
                    style = MaterialTheme.typography.bodySmall)
                LinearProgressIndicator(
                    progress = { fraction },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
            }
        }

        if (installAsked) {
            // Shown right after the user taps install without the install
            // permission: they went to allow it (a system screen), or need
            // to come back and tap once more.
            Text(stringResource(R.string.update_allow_then_install),
                style = MaterialTheme.typography.bodySmall)
        }

        // The check button is disabled while checking or downloading, so this button cannot start
        // a second check on top of a running one.
        val busy = state is UpdateState.Checking || state is UpdateState.Downloading
        OutlinedButton(
            onClick = { scope.launch { app.updater.check(allowed) } },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        ) { Text(stringResource(R.string.update_check)) }

        // The install button exists only in the Available state and installs the file carried by
        // that state.
        val available = state as? UpdateState.Available
        if (available != null) {
            // If permission is missing, the callback sets installAsked so the hint above appears
            // on the next recomposition.
            Button(
                onClick = { installOrAsk(app, available.file) { installAsked = true } },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            ) { Text(stringResource(R.string.update_install, available.versionName)) }
        }
    }
}

/**
 * Dialog about an update check, closed through [onDismiss].
 */
@Composable
fun UpdateDialog(onDismiss: () -> Unit) {
    // The body follows the live state. Idle, Checking, Available and Downloading all fall through
    // to the "checking" text, so only the three end states show a result.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_close))
            }
        },
        title = { Text(stringResource(R.string.update_dialog_title)) },
        text = {
            val app = LocalContext.current.applicationContext as DsApp
            val state by app.updater.state.collectAsStateWithLifecycle()
            when (val s = state) {
                UpdateState.UpToDate ->
                    Text(stringResource(R.string.update_up_to_date))
                is UpdateState.Failed ->
                    Text(stringResource(R.string.update_failed, s.message))
                UpdateState.NotAllowed ->
                    Text(stringResource(R.string.update_not_allowed))
                else -> Text(stringResource(R.string.update_checking))
            }
        },
    )
}

/**
 * App-wide prompt, shown whenever the updater has a newer version available.
 * Once dismissed it stays hidden.
 */
@Composable
fun UpdateOffer() {
    val app = LocalContext.current.applicationContext as DsApp
    val state by app.updater.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the dismissal across recreation of the activity, so the prompt does
    // not come back after rotation.
    var dismissed by rememberSaveable { mutableStateOf(false) }
    // Nothing is drawn unless the state is Available; this return comes before the dismissed
    // check.
    val available = state as? UpdateState.Available ?: return
    // Once dismissed, later Available states, including newer versions, are ignored while this
    // saved flag lasts.
    if (dismissed) return

    AlertDialog(
        onDismissRequest = { dismissed = true },
        confirmButton = {
            TextButton(onClick = {
                dismissed = true
                installOrAsk(app, available.file) {}
            }) {
                Text(stringResource(R.string.update_install, available.versionName))
            }
        },
        dismissButton = {
            TextButton(onClick = { dismissed = true }) {
                Text(stringResource(R.string.update_later))
            }
        },
        title = { Text(stringResource(R.string.update_offer_title)) },
        text = {
            Text(stringResource(R.string.update_offer_text,
                available.versionName, app.updater.installedVersionName))
        },
    )
}

/** Installs immediately when permitted, otherwise opens the permission screen
 *  and reports it through [onAsked] so the caller can say what to do next. */
private fun installOrAsk(app: DsApp, file: File, onAsked: () -> Unit) {
    // Checked on every tap, so after the user grants the permission and comes back, the next tap
    // installs.
    if (app.updater.canInstall()) {
        app.updater.install(file)
    } else {
        app.updater.openInstallPermission()
        // Called only after the permission screen has been requested, never on the install path.
        onAsked()
    }
}
