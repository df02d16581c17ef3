/*
 * Shared Compose pieces for the screens. errorText turns any Throwable into an error UiText.
 * UiText.text resolves a UiText to a string during composition. MessageBar shows that string in
 * error or neutral colours, and DsTopBar draws a title bar with an optional back button and an
 * optional menu button. searchWords splits free text into at most five search words.
 */
package am.ds.mobile.ui

import am.ds.mobile.R
import am.ds.mobile.data.DsException
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Spreads args as the format arguments of string resource id, so it can only be called from a
 * composable.
 */
@Composable
fun UiText.text(): String =
    stringResource(id, *args.toTypedArray())

/**
 * Every branch sets isError, so MessageBar shows the result in error colours; a Throwable that is
 * not a DsException has a null kind.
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
        // Shows the exception message through error_detail, or the exception's simple class name
        // when the message is null.
        null, DsException.Kind.Other  ->
            UiText(R.string.error_detail, listOf(e.message ?: e.javaClass.simpleName), isError = true)
    }

@Composable
fun MessageBar(text: UiText?, modifier: Modifier = Modifier) {
    // A null text emits nothing, so no empty surface takes up space.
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
 * The screens' top bar in the primary colours: a back arrow when [onBack] is given, a menu button
 * when [onNavigation] is given, then the title.
 */
@Composable
fun DsTopBar(
    title: @Composable () -> Unit,
    onBack: (() -> Unit)? = null,
    onNavigation: (() -> Unit)? = null,
) {
    Surface(
        color = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The row has a fixed height of 56dp; the back button and then the menu button appear only
        // when their callbacks are non-null.
        Row(Modifier.height(56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                }
            }
            if (onNavigation != null) {
                IconButton(onClick = onNavigation) { Icon(Icons.Filled.Menu, stringResource(R.string.menu)) }
            }
            // Weight 1f gives the title the width the buttons leave, and titleLarge becomes the
            // default style for the title slot.
            Box(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                ProvideTextStyle(MaterialTheme.typography.titleLarge, title)
            }
        }
    }
}

/**
 * Example: "  red  apple pie " trims to "red  apple pie" and splits on runs of whitespace into
 * red, apple and pie. The filter drops the single empty piece that blank input produces, and
 * take(5) drops every word after the fifth.
 */
fun searchWords(text: String): List<String> =
    text.trim()
        .split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
        .take(5)
