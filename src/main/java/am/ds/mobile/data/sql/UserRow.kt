package am.ds.mobile.data.sql

import am.ds.mobile.data.InRights
import am.ds.mobile.data.UserRights

/**
 * A users row as the login reads it; locationId is the only nullable field.
 */
class UserRow(
    val rights: UserRights,
    val inRights: InRights,
    val disabled: Boolean,
    val progSet: Boolean,
    val locationId: Int?
)
