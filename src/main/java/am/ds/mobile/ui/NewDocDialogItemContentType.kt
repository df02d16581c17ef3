/*
 * Maps a lazy-list index to a content type by applying the given function to items[index].
 */
package am.ds.mobile.ui

class NewDocDialogItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
