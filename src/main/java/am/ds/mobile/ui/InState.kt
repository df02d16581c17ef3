package am.ds.mobile.ui

import am.ds.mobile.data.InDoc
import am.ds.mobile.data.InLine
import am.ds.mobile.data.InPricing
import am.ds.mobile.data.ItemInfo

/** State for the in-document workflow. */
data class InState(
    val docs: List<InDoc> = emptyList(),
    val loading: Boolean = false,
    val message: UiText? = null,

    val form: NewInForm? = null,                 // new-document form
    val doc: InDoc? = null,                      // open document

    val lines: List<InLine> = emptyList(),
    val pricing: InPricing? = null,

    val input: String = "",                      // scanned or typed input
    val results: List<ItemInfo> = emptyList(),   // search results
    val entry: InEntry? = null,

    val busy: Boolean = false,
    val focus: Pair<InFocus, Int> = InFocus.Scan to 0,
)
