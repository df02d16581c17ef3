/*
 * Draws a lazy-list row for the Supplier at the given index with SupplierRow. The row's callback
 * hands that same supplier to vm.pickSupplier.
 */
package am.ds.mobile.ui

import am.ds.mobile.data.Supplier
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class NewDocSupplierItem(
    private val items: List<Supplier>,
    private val vm: StockInViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val supplier = items[index]
        SupplierRow(supplier, false, { vm.pickSupplier(supplier) })
    }
}
