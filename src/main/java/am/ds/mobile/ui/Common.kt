package am.ds.mobile.ui

import am.ds.mobile.R
import am.ds.mobile.data.DsException
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Each element of args is passed as a format argument to the string resource id.
 */
@Composable
fun UiText.text(): String =
    stringResource(id, *args.toTypedArray())

/**
 * Any throwable that is not a DsException falls through to the generic detail message.
 */
fun errorText(e: Throwable): UiText =
    when ((e as? DsException)?.kind) {
        DsException.Kind.NoConnection -> UiText(R.string.err_no_connection, isError = true)
        DsException.Kind.WrongLogin   -> UiText(R.string.err_login, isError = true)
        DsException.Kind.UnknownUser  -> UiText(R.string.err_unknown_user, isError = true)
        DsException.Kind.Disabled     -> UiText(R.string.err_user_disabled, isError = true)
        DsException.Kind.NoLocations  -> UiText(R.string.err_no_locations, isError = true)
        DsException.Kind.NoRights     -> UiText(R.string.err_no_rights, isError = true)
        DsException.Kind.Negative     -> UiText(R.string.err_negative, isError = true)
        DsException.Kind.Closed       -> UiText(R.string.err_closed, isError = true)
        // Uses the class name when the exception carries no message.
        null, DsException.Kind.Other  ->
            UiText(R.string.error_detail, listOf(e.message ?: e.javaClass.simpleName), isError = true)
    }

@Composable
fun MessageBar(text: UiText?, modifier: Modifier = Modifier) {
    // Null text renders nothing, so callers can pass an absent message directly.
    if (text == null) return
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = if (text.isError) MaterialTheme.colorScheme.errorContainer
                else MaterialTheme.colorScheme.secondaryContainer,
        contentColor = if (text.isError) MaterialTheme.colorScheme.onErrorContainer
                       else MaterialTheme.colorScheme.onSecondaryContainer
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(text.text(), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Splits on runs of whitespace and drops empty pieces, so blank input gives an empty list. Only
 * five words are kept: "a b c d e f" gives a to e.
 */
fun searchWords(text: String): List<String> =
    text.trim()
        .split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
        .take(5)
