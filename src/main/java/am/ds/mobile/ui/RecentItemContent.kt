/*
 * Draws the recent entry at a lazy list index as a row, taken from the held list.
 */
package am.ds.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class RecentItemContent(
    private val items: List<Recent>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside the list throws IndexOutOfBoundsException.
        val item = items[index]

        RecentRow(
            item
        )
    }
}
