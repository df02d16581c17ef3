/*
 * Forwards each string it receives to StockInViewModel.setInvoice, serving as a one-argument
 * callback.
 */
package am.ds.mobile.ui

internal class SetInvoiceRef(private val receiver: StockInViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.setInvoice(value)
    }
}
