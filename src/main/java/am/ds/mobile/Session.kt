package am.ds.mobile

import am.ds.mobile.data.Account
import am.ds.mobile.data.DsRepository
import am.ds.mobile.data.Location

/** Runtime session: an open repository + the logged-in account and the chosen location. */
data class Session(val repo: DsRepository, val account: Account, val location: Location?)
