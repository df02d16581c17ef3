package am.ds.mobile.data

/** What a login may open: the stock view and the stocktake. */
data class UserRights(val stock: Boolean, val inventory: Boolean)
