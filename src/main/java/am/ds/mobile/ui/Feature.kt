/*
 * Lists three features, each pairing an Android string resource id for its title with an outlined
 * Material icon.
 */
package am.ds.mobile.ui

import am.ds.mobile.R
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material.icons.outlined.Warehouse
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * title is a resource id, so it must be resolved to text before it is displayed.
 */
enum class Feature(val title: Int, val icon: ImageVector) {
    Stock(R.string.tab_stock, Icons.Outlined.Warehouse),
    StockIn(R.string.tab_stock_in, Icons.Outlined.MoveToInbox),
    Inventory(R.string.tab_inventory, Icons.Outlined.Inventory),
}
