/*
 * Orders field-value pairs by ItemField declaration order, ignoring the string value.
 */
package am.ds.mobile.data.sql

import am.ds.mobile.data.ItemField

class ItemDetailsFieldComparator : Comparator<Pair<ItemField, String>> {
    override fun compare(a: Pair<ItemField, String>, b: Pair<ItemField, String>): Int =
        compareValues(a.first.ordinal, b.first.ordinal)
}
