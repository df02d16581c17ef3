package am.ds.mobile.ui

import am.ds.mobile.data.OpisRow
import am.ds.mobile.data.OpisSummary
import am.ds.mobile.data.Qty
import java.math.BigDecimal

/** State for the stocktake workflow. */
data class InventoryState(
    val summary: OpisSummary? = null,
    val input: String = "",                // scanned or typed input
    val busy: Boolean = false,
    val message: UiText? = null,

    val counting: Counting? = null,       // item being counted
    val packs: String = "",                // counted quantity, pack part
    val pcs: String = "",                  // counted quantity, piece part
    val results: List<OpisRow> = emptyList(), // search matches
    val recent: List<Recent> = emptyList(),
    val focus: Pair<FocusTarget, Int> = FocusTarget.Scan to 0,
) {
    /** Quantity from the entered packs/pcs, or null when no item is being
     *  counted or nothing is entered. */
    val delta: BigDecimal?
        get() {
            val c = counting ?: return null
            // Blank, non-numeric or out-of-range Long text in either field counts as zero, so the
            // other field alone still yields a quantity.
            val p = packs.toLongOrNull() ?: 0L
            val pc = pcs.toLongOrNull() ?: 0L
            // An explicit "0" in both fields is treated the same as no entry.
            if (p == 0L && pc == 0L) return null
            return Qty.fromPacksPcs(p, pc, c.inPack)
        }
}
