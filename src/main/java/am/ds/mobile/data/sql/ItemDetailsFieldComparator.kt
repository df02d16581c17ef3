package am.ds.mobile.data.sql

import am.ds.mobile.data.ItemField

class ItemDetailsFieldComparator<T> : Comparator<Pair<ItemField, String>> {
    /**
     * Orders by ItemField declaration order only, ignoring the String value.
     */
    override fun compare(p0: Pair<ItemField, String>, p1: Pair<ItemField, String>): Int =
        compareValues(p0.first.ordinal, p1.first.ordinal)
}
