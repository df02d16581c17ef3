/*
 * A light item summary holding the id, name, optional barcode and pack size, without the fields
 * and stock of ItemDetails.
 */
package am.ds.mobile.data

data class ItemInfo(
    val id: Int,
    val name: String,
    val barcode: String?,
    val inPack: Int,
)
