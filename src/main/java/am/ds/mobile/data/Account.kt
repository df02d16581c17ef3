package am.ds.mobile.data

/** The logged-in login (who it is + what it may do). */
data class Account(
    val user: String,
    /** The login's user rights. */
    val rights: UserRights,
    /** Locations this login may work in. */
    val locations: List<Location>,
    /** Account-wide stock-in rights. */
    val inRights: InRights = InRights(false, false),
    /** Stock-in rights per location id, overriding [inRights]. */
    val inRightsByLocation: Map<Int, InRights> = emptyMap(),
) {
    /**
     * Case-insensitive, so "SA", "Sa" and "sa" all count as sa.
     */
    val isSa: Boolean get() = user.equals(SA_LOGIN, ignoreCase = true)
    /** May this login stock-in on that location? (per-location rights, else the account-wide ones). */
    fun canStockIn(locationId: Int): Boolean =
        inRightsByLocation[locationId]?.canUse ?: inRights.canUse
}
