/*
 * Forwards each string it receives to StockInViewModel.setPriceWs, serving as a one-argument
 * callback.
 */
package am.ds.mobile.ui

internal class SetPriceWsRef(private val receiver: StockInViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.setPriceWs(value)
    }
}
