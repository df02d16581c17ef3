/*
 * Forwards each string it receives to StockInViewModel.setComment, serving as a one-argument
 * callback.
 */
package am.ds.mobile.ui

internal class SetCommentRef(private val receiver: StockInViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.setComment(value)
    }
}
