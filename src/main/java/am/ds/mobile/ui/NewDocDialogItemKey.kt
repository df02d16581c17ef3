/*
 * Maps a lazy-list index to a key by applying the given key function to items[index].
 */
package am.ds.mobile.ui

class NewDocDialogItemKey(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
