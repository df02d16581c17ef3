/*
 * Forwards each Boolean it receives to StockInViewModel.setVatIncluded, serving as a one-argument
 * callback.
 */
package am.ds.mobile.ui

internal class SetVatIncludedRef(private val receiver: StockInViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receiver.setVatIncluded(value)
    }
}
