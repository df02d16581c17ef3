/*
 * Forwards each string it receives to StockInViewModel.setPriceInv, serving as a one-argument
 * callback.
 */
package am.ds.mobile.ui

internal class SetPriceInvRef(private val receiver: StockInViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.setPriceInv(value)
    }
}
