package am.ds.mobile.data

data class InRights(val stockIn: Boolean, val readOnly: Boolean) {
    /**
     * Usable only when stockIn is set and readOnly is false; readOnly always wins.
     */
    val canUse: Boolean get() = stockIn && !readOnly
}
