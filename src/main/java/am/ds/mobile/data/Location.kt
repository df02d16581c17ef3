package am.ds.mobile.data

/** Склад. */
data class Location(val id: Int, val name: String, val isDefault: Boolean = false)
