/*
 * Keeps composable lambdas as values in a singleton object, so a screen can pass the same
 * instances into slot parameters for icons, labels, titles and button contents instead of writing
 * new lambdas at each call site. Each lambda reads its text from string resources when it runs in
 * composition, so the text follows the active locale. The RowScope receivers let the lambdas go
 * into button-style content slots, and the plain ones fit label, title and icon slots.
 */
package am.ds.mobile.ui

import am.ds.mobile.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the stock-in screen.
object StockInSlots {

    /**
     * The icon's content description is null because the text beside it already names the action.
     * The 18dp icon and 6dp spacer set the layout, and the label shares its string with
     * newDocTitle.
     */
    internal val newDocButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.size(6.dp))
        Text(stringResource(R.string.in_new))
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
    }

    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.close)
        )
    }

    /**
     * Uses titleMedium, the same style as createButton.
     */
    internal val addButton: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.inv_add),
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val newDocTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.in_new))
    }

    /**
     * Holds the label to one line and ends it with an ellipsis, so a long translation cannot wrap
     * inside the field.
     */
    internal val supplierSearchLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.in_supplier_search),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    internal val invoiceLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.in_invoice_no))
    }

    internal val commentLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.in_comment))
    }

    internal val createButton: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.in_create),
            style = MaterialTheme.typography.titleMedium
        )
    }
}
