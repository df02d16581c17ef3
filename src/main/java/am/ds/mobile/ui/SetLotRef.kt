/*
 * Forwards each string it receives to StockInViewModel.setLot, serving as a one-argument callback.
 */
package am.ds.mobile.ui

internal class SetLotRef(private val receiver: StockInViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.setLot(value)
    }
}
