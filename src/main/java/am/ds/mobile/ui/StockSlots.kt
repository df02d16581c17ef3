/*
 * Provides a reusable clear icon whose accessibility text comes from a string resource.
 */
package am.ds.mobile.ui

import am.ds.mobile.R
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Shared composable lambdas used by the stock screen.
object StockSlots {

    /**
     * Uses the same Close glyph as StockInSlots.closeIcon, but with "clear" text.
     */
    internal val clearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.clear)
        )
    }
}
