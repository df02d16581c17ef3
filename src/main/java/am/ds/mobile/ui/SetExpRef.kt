/*
 * Forwards each string it receives to StockInViewModel.setExp, serving as a one-argument callback.
 */
package am.ds.mobile.ui

internal class SetExpRef(private val receiver: StockInViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.setExp(value)
    }
}
