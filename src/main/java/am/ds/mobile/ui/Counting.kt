/*
 * Combines an optional row, item and scan into one value whose properties prefer the row and fall
 * back to the item.
 */
package am.ds.mobile.ui

import am.ds.mobile.data.ItemInfo
import am.ds.mobile.data.OpisRow
import am.ds.mobile.data.ScanCode
import java.math.BigDecimal

data class Counting(
    val row: OpisRow?,
    val item: ItemInfo?,
    val scan: ScanCode?
) {
    val name get() = row?.name ?: item?.name.orEmpty()

    /**
     * Uses the row's pack size, else the item's, else 0 when both are null.
     */
    val inPack get() = row?.inPack ?: item?.inPack ?: 0

    /**
     * Stays null without a row, with no item fallback.
     */
    val remaining get() = row?.remaining

    val counted get() = row?.counted ?: BigDecimal.ZERO
}
