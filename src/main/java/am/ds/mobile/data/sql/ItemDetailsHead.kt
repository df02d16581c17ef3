/*
 * Holds an item's name, nullable barcode, inPack count and field-value pairs.
 */
package am.ds.mobile.data.sql

import am.ds.mobile.data.ItemField

class ItemDetailsHead(
    val name: String,
    val barcode: String?,
    val inPack: Int,
    val fields: List<Pair<ItemField, String>>
)
