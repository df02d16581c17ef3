/*
 * Wraps StockInViewModel.closeNew as a no-argument callback that calls it on each invoke.
 */
package am.ds.mobile.ui

internal class CloseNewRef(private val receiver: StockInViewModel) : () -> Unit {
    override fun invoke() {
        receiver.closeNew()
    }
}
