package am.ds.mobile.ui

import am.ds.mobile.data.Supplier

/** The new-document form state. */
data class NewInForm(
    val query: String = "",
    val suppliers: List<Supplier> = emptyList(),
    val searching: Boolean = false,
    val selected: Supplier? = null,
    val vat: Int = 0,
    val vatIncluded: Boolean = false,
    val invoice: String = "",
    val comment: String = "",
    val busy: Boolean = false,
    val message: UiText? = null,
)
