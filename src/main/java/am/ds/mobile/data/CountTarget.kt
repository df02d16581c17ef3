package am.ds.mobile.data

/**
 * What a count mutation adds into: a row that already exists, or a fresh line for an
 * item.
 */
sealed interface CountTarget {
    data class Row(val opisId: Long) : CountTarget
    /**
     * No row yet; only the item id identifies the line to create.
     */
    data class NewItem(val itemId: Int) : CountTarget
}
