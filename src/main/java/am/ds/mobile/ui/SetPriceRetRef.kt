/*
 * Forwards each string it receives to StockInViewModel.setPriceRet, serving as a one-argument
 * callback.
 */
package am.ds.mobile.ui

internal class SetPriceRetRef(private val receiver: StockInViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.setPriceRet(value)
    }
}
