package am.ds.mobile.data.sql

import am.ds.mobile.data.InRights
import am.ds.mobile.data.UserRights

/**
 * Plain value holder; locationId is the only nullable field.
 */
class SqlRepositoryCompanionReadAccountU (
    val rights: UserRights,
    val inRights: InRights,
    val disabled: Boolean,
    val progSet: Boolean,
    val locationId: Int?
)
