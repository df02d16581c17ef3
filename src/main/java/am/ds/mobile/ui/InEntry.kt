/*
 * Holds one incoming item with an optional scan and its inputs as raw text, each empty by default.
 */
package am.ds.mobile.ui

import am.ds.mobile.data.InItem
import am.ds.mobile.data.ScanCode

data class InEntry(
    val item: InItem,
    val scan: ScanCode?,
    val packs: String = "",
    val priceInv: String = "",
    val priceRet: String = "",
    val priceRetEdited: Boolean = false,
    val priceWs: String = "",
    val priceWsEdited: Boolean = false,
    val lot: String = "",
    val exp: String = ""
)
