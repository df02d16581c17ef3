/*
 * Forwards each string it receives to StockInViewModel.setPacks, serving as a one-argument
 * callback.
 */
package am.ds.mobile.ui

internal class SetPacksRef(private val receiver: StockInViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.setPacks(value)
    }
}
