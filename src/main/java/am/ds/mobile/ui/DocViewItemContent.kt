/*
 * Draws one lazy-list row by fetching the InLine at the given index and passing it to LineCard.
 */
package am.ds.mobile.ui

import am.ds.mobile.data.InLine
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DocViewItemContent(private val items: List<InLine>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        LineCard(line)
    }
}
