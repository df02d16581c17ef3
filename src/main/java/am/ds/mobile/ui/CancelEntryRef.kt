/*
 * Wraps StockInViewModel.cancelEntry as a no-argument callback that calls it on each invoke.
 */
package am.ds.mobile.ui

internal class CancelEntryRef(private val receiver: StockInViewModel) : () -> Unit {
    override fun invoke() {
        receiver.cancelEntry()
    }
}
