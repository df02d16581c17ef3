package am.ds.mobile.data

/** Supplier picker row. */
data class Supplier(val id: Int, val name: String, val phone: String?, val address: String?)
