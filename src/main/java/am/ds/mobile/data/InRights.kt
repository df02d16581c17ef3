package am.ds.mobile.data

data class InRights(val sIn: Boolean, val readOnly: Boolean) {
    /**
     * Usable only when sIn is set and readOnly is false; readOnly always wins.
     */
    val canUse: Boolean get() = sIn && !readOnly
}
