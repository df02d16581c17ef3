/*
 * Draws one selectable location card per lazy-list slot: the list, selected id and pick callback
 * are fixed at construction, then each invocation takes an index and chooses the card's theme
 * color.
 */
package am.ds.mobile.ui

import am.ds.mobile.data.Location
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Renders the location card for one list slot; the card is highlighted when its id is the current one.
internal class LocationItemContent(
    private val items: List<Location>,
    private val current: Int?,
    private val onPick: (Location) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val loc = items[index]
        // A null current leaves every card unselected.
        val sel = current != null && loc.id == current
        val shape = RoundedCornerShape(14.dp)
        // Clicks report loc through onPick, which LocationContent also receives.
        Surface(
            onClick = { onPick(loc) },
            shape = shape,
            color = if (sel) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surfaceContainerLowest,
            shadowElevation = 1.dp,
        ) { LocationContent(loc, sel, onPick) }
    }
}
