/*
 * Forwards each string it receives to StockInViewModel.setSupplierQuery, serving as a one-argument
 * callback.
 */
package am.ds.mobile.ui

internal class SetSupplierQueryRef(private val receiver: StockInViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.setSupplierQuery(value)
    }
}
